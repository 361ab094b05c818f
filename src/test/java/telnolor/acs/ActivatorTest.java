/*
 * Checks inside an embedded OSGi framework that sess-man's clustering strategy follows the
 * ModulesManager service: while the service is registered the Activator installs an
 * OnlineUsersCachingStrategy, the strategy is cleared when the service is unregistered or the
 * Activator stops, and it is installed again when the service returns.
 */
package telnolor.acs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import telnolor.TestHost;
import telnolor.osgi.ModulesManager;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;

public class ActivatorTest {

	@Test
	public void strategyFollowsModulesManagerService() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, "felix-test-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix framework = new Felix(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// TestHost.sessMan is shared by all tests, so clearing its strategy first makes the
			// next assertion prove that the Activator set it.
			TestHost.sessMan.setStrategy(null);
			ServiceRegistration<?> before = context.registerService(ModulesManager.class.getName(),
					new ModulesManager(), null);
			Activator activator = new Activator();
			activator.start(context);
			assertTrue(TestHost.sessMan.getStrategy() instanceof OnlineUsersCachingStrategy);

			before.unregister();
			assertNull(TestHost.sessMan.getStrategy());

			context.registerService(ModulesManager.class.getName(), new ModulesManager(), null);
			assertTrue(TestHost.sessMan.getStrategy() instanceof OnlineUsersCachingStrategy);

			activator.stop(context);
			assertNull(TestHost.sessMan.getStrategy());
		} finally {
			framework.stop();
			// Waits at most 10000 ms for the framework to stop.
			framework.waitForStop(10000);
		}
	}
}
