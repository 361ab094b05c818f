/*
 * Stand-in for the XMPP server that loads the ACS bundle: its configurator,
 * and a start (main) that does the server's part for the bundle and no more.
 * It sets up sess-man, stats, vhost-man and message-router's component lists,
 * starts the statistics server stand-in on loopback and points the uploader
 * at it, starts Apache Felix with a ModulesManager service and starts the ACS
 * Activator with the framework's context, then runs until Ctrl-C.
 */
package telnolor.server;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import telnolor.acs.Activator;
import telnolor.cluster.SessionManagerClustered;
import telnolor.conf.ConfiguratorAbstract;
import telnolor.osgi.ModulesManager;
import telnolor.stats.MaxDailyCounterQueue;
import telnolor.stats.StatisticsCollector;
import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.provider.HomeStatisticsServer;
import telnolor.stats.collector.provider.StatisticsUploader;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManager;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class XMPPServer {

	private static final Logger log = Logger.getLogger(XMPPServer.class.getName());
	private static final ConfiguratorAbstract configurator = new ConfiguratorAbstract() {};

	public static ConfiguratorAbstract getConfigurator() {
		return configurator;
	}

	/**
	 * @param args the vhosts, the first of them the default host name; localhost when none
	 */
	public static void main(String[] args) throws Exception {
		String[] vhosts = args.length > 0 ? args : new String[] {"localhost"};
		configurator.putComponent("sess-man", new SessionManagerClustered(BareJID.bareJIDInstance(vhosts[0])));
		VHostManager vhostMan = new VHostManager();
		for (String vhost : vhosts) {
			vhostMan.addVHost(new VHostItem(JID.jidInstanceNS(vhost), true));
		}
		configurator.putComponent("vhost-man", vhostMan);
		StatisticsCollector stats = new StatisticsCollector();
		configurator.putComponent("stats", stats);
		Map<String, Object> routerProps = configurator.getProperties("message-router");
		routerProps.put("components/msg-receivers/id-names", new String[] {"sess-man", "vhost-man"});
		routerProps.put("components/registrators/id-names", new String[] {"stats"});

		// This stand-in serves no users, and is its cluster's one node.
		for (String name : new String[] {"Open user connections", "Active user connections",
				"Maximum user sessions today", "Maximum user sessions yesterday"}) {
			stats.add("sess-man", name, "0");
		}
		MaxDailyCounterQueue nodesCount = new MaxDailyCounterQueue(31);
		nodesCount.put(1);
		stats.add("cl-comp", "Max daily cluster nodes count in last month", nodesCount.toString());
		stats.add("cl-comp", "Max daily cluster nodes count in last month[C]", nodesCount);

		// The home server holds the same HMAC key as LicenceChecker's signer.
		HomeStatisticsServer home = new HomeStatisticsServer(
				new DefaultElementSigner(new SecretKeySpec("0000".getBytes(), "HmacSHA1")));
		System.setProperty(StatisticsUploader.SERVER_URL_KEY, home.start());
		log.log(Level.INFO, "Statistics server stand-in at {0}", System.getProperty(StatisticsUploader.SERVER_URL_KEY));

		Map<String, Object> felixConfig = new HashMap<String, Object>();
		felixConfig.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix framework = new Felix(felixConfig);
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.registerService(ModulesManager.class.getName(), new ModulesManager(), null);
		Activator activator = new Activator();
		activator.start(context);
		log.info("ACS bundle started; the first licence check runs in 5 minutes. Ctrl-C stops.");

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				activator.stop(context);
				framework.stop();
				framework.waitForStop(10000);
			} catch (Exception ex) {
				log.log(Level.WARNING, "Stopping the framework failed", ex);
			}
			home.stop();
			log.info("ACS bundle and framework stopped");
		}));
		framework.waitForStop(0);
	}
}
