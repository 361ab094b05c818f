/*
 * Stand-in for the XMPP server's OSGi modules manager: it keeps the classes
 * that bundles register and, on update, hands a registered clustering
 * strategy to sess-man, or takes it away once its class is unregistered.
 */
package telnolor.osgi;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.SessionManagerClustered;
import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.server.XMPPServer;

public class ModulesManager {

	private static final Logger log = Logger.getLogger(ModulesManager.class.getName());

	private final Set<Class<?>> classes = new CopyOnWriteArraySet<Class<?>>();

	public void registerClass(Class<?> cls) {
		classes.add(cls);
		log.log(Level.INFO, "Registered class {0}", cls);
	}

	public void unregisterClass(Class<?> cls) {
		classes.remove(cls);
		log.log(Level.INFO, "Unregistered class {0}", cls);
	}

	public synchronized void update() {
		SessionManagerClustered sess = (SessionManagerClustered) XMPPServer.getConfigurator()
				.getComponent("sess-man");
		ClusteringStrategyIfc<?> current = sess.getStrategy();
		if (current != null && !classes.contains(current.getClass())) {
			sess.setStrategy(null);
			log.log(Level.INFO, "Strategy {0} taken from sess-man", current.getClass());
			current = null;
		}
		for (Class<?> cls : classes) {
			if (current == null && ClusteringStrategyIfc.class.isAssignableFrom(cls)) {
				try {
					current = (ClusteringStrategyIfc<?>) cls.newInstance();
					sess.setStrategy(current);
					log.log(Level.INFO, "New strategy {0} given to sess-man", cls);
				} catch (Exception ex) {
					log.log(Level.SEVERE, "Cannot create strategy " + cls, ex);
				}
			}
		}
	}
}
