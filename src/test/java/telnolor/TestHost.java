package telnolor;

import java.util.Map;

import telnolor.cluster.SessionManagerClustered;
import telnolor.licence.LicenceCheckerUpdater;
import telnolor.server.XMPPServer;
import telnolor.stats.StatisticsCollector;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManager;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * The server's components as the tests set them up, once for the whole run:
 * sess-man in cluster mode, stats and vhost-man with one enabled and one
 * disabled vhost.
 */
public final class TestHost {

	public static final SessionManagerClustered sessMan =
			new SessionManagerClustered(BareJID.bareJIDInstance("example.com"));
	public static final StatisticsCollector stats = new StatisticsCollector();
	public static final VHostManager vhostMan = new VHostManager();

	static {
		// A system property, so it holds for the whole JVM and every test once this class has
		// loaded.
		System.setProperty(LicenceCheckerUpdater.CLUSTER_MODE, "true");
		vhostMan.addVHost(new VHostItem(JID.jidInstanceNS("example.com"), true));
		// One disabled vhost lets tests tell a known but disabled vhost from an unknown one; the
		// report lists both.
		vhostMan.addVHost(new VHostItem(JID.jidInstanceNS("disabled.example.com"), false));
		XMPPServer.getConfigurator().putComponent("sess-man", sessMan);
		XMPPServer.getConfigurator().putComponent("stats", stats);
		XMPPServer.getConfigurator().putComponent("vhost-man", vhostMan);
		Map<String, Object> routerProps = XMPPServer.getConfigurator().getProperties("message-router");
		// The report lists components in the order of these lists: sess-man, then vhost-man, then
		// stats.
		routerProps.put("components/msg-receivers/id-names", new String[] {"sess-man"});
		routerProps.put("components/registrators/id-names", new String[] {"vhost-man", "stats"});
		// Looks the components up again if the report's lookups ran before they were here.
		LicenceCheckerUpdater.updateData();
	}

	/**
	 * Only the static fields are used; the static block runs once per JVM.
	 */
	private TestHost() {
	}
}
