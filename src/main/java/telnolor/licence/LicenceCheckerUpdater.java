package telnolor.licence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.SessionManagerClustered;
import telnolor.conf.Configurable;
import telnolor.conf.ConfiguratorAbstract;
import telnolor.server.XMPPServer;
import telnolor.server.xmppsession.SessionManager;
import telnolor.stats.StatisticsCollector;
import telnolor.stats.collector.StatisticsData;
import telnolor.sys.TelnolorRuntime;
import telnolor.vhosts.VHostManager;
import telnolor.vhosts.VHostManagerIfc;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * {@code LicenceCheckerUpdater} is a utility class with static methods that
 * collects all useful and direct data in purpose of creating licence report.
 * It's static as its information is the same in all licensed components and
 * putting them into each component would only be repetition and a work-madness.
 * 
 *
 */
public class LicenceCheckerUpdater {

	private static final Logger log = Logger.getLogger("telnolor.stats");
	protected static ConfiguratorAbstract configurator;
	protected static SessionManager sess;
	protected static SessionManagerClustered sessclust;
	protected static StatisticsCollector stats;
	protected static VHostManagerIfc vhost;
	public static final String CLUSTER_MODE = "cluster-mode";
	private static boolean clusterMode;

	static {
		// Runs at class load, so the configurator must exist already. An exception here fails
		// class initialization, and later uses then raise NoClassDefFoundError.
		init();
	}

	/**
	 * Procedure updating data before they will be used in report
	 *
	 * @return {@code StatisticsData} data used to prepare XML report
	 */
	public static StatisticsData updateData() {
		log.finest("updating statistics data");

		StatisticsData data = null;

		try {

			/**
			 * Reinitialization to prevent NullPointers when times are long. It
			 * ensures that real status of the object is the same as it was at
			 * construction time.
			 */
			if ((configurator == null) || 
					(sess == null) || 
					(stats == null) || 
					(vhost == null)) {
				
				// Re-run when any of the four lookups is still null. sessclust is not part of this
				// test.
				init();
			}

			// An exception after construction returns a partly filled object; one before or during
			// construction returns null.
			data = new StatisticsData(getHostname());
			data.addVHosts(getVHosts());
			data.setUptime(getUptime());
			data.setHeapUsed(getHeapUsed());
			data.setHeapMax(getHeapMax());
			data.setUsersOnline(getUserOnline());
			data.setUsersActive(getUserActive());
			data.setClusterNodesCount(getClusterNodesCount());
			data.setMaxSessionsToday(getMaxSessionsToday());
			data.setMaxSessionsYesterday(getMaxSessionsYesterday());
			// The components element comes first here; LicenceChecker appends its own element
			// after it.
			data.setAdditionalData(getComponentInfo().toString());

		} catch (Exception ex) {
			log.log(Level.SEVERE, "Problem creating StatisticsData", ex);
		}

		return data;
	}

	/**
	 * @return the statistics component, as of the last initialization
	 */
	public static StatisticsCollector getStats() {
		return stats;
	}

	/**
	 * 
	 * @return Warning that will be put into logs when component with not valid
	 * licence will send data
	 */
	public String getMissingLicenseWarning() {
		return "This installation contains Telnolor ACS package, not an open source software.\n"
				+ "The Telnolor ACS is only available under a commercial license.\n"
				+ "The full text of the commercial license agreement is available upon request.\n\n"
				+ "The Telnolor ACS component is provided free of charge for testing and\n"
				+ "development purposes only. Any use of the component on production systems,\n"
				+ "either commercial or not-for-profit, requires the purchase of a license.\n\n"
				+ "If the Telnolor ACS component is activated without a valid license, it will\n"
				+ "continue to work, including its full set of features, but it will send\n"
				+ "certain statistical information to Telnolor's servers on a regular basis.\n"
				+ "If the Telnolor ACS component cannot access our servers to send information,\n"
				+ "it will stop working. Once a valid license is installed, the Telnolor ACS\n"
				+ "component will stop sending statistical information to Telnolor's servers.\n\n"
				+ "By activating the Telnolor ACS component without a valid license you agree\n"
				+ "and accept that the component will send certain statistical information\n"
				+ "(such as DNS domain names, vhost names, number of online users, number of\n"
				+ "cluster nodes, etc.) which may be considered confidential and proprietary\n"
				+ "by the user. You accept and confirm that such information, which may be\n"
				+ "considered confidential or proprietary, will be transferred to Telnolor's\n"
				+ "servers and that you will not pursue any remedy at law as a result of the\n"
				+ "information transfer.\n"
				+ "If the Telnolor ACS component is installed but not activated, no statistical\n"
				+ "information will be sent to Telnolor's servers.";
	}

	/**
	 * @return get current maximum heap size Data direct taken from
	 * TelnolorRuntime
	 */
	protected static long getHeapMax() {
		return TelnolorRuntime.getTelnolorRuntime().getHeapMemMax();
	}

	/**
	 * @return get current used heap size Data direct taken from TelnolorRuntime
	 */
	protected static long getHeapUsed() {
		return TelnolorRuntime.getTelnolorRuntime().getHeapMemUsed();
	}

	/**
	 * @return get current hostname Data indirect taken from SessionManager
	 */
	protected static BareJID getHostname() {

		BareJID hostname = null;

		try {
			// Returns null on any failure, including a null sess.
			hostname = BareJID.bareJIDInstance(sess.getDefHostName().toString());
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Error during obtaining hostname", ex);
		}

		return hostname;
	}

	/**
	 * @return get current enviroment uptime Data direct taken from
	 * TelnolorRuntime
	 */
	protected static long getUptime() {
		return TelnolorRuntime.getTelnolorRuntime().getUptime();
	}

	/**
	 * @return get total count of open user connections.
	 */
	protected static long getUserOnline() {
		String numberAsString;
		long actualReturn = 0;

		// Statistics are read as Strings keyed "component/name". An absent key gives 0 and prints
		// to stdout. A non-numeric value throws NumberFormatException, which updateData catches.
		if ((numberAsString = (String) stats.getAllStats().getValue(
				"sess-man/Open user connections")) != null) {
			
			actualReturn = Long.valueOf(numberAsString);

		} else {
			System.out.println("error getting number");
		}

		return actualReturn;
	}

	/**
	 * @return get total count of Users with Active status
	 */
	protected static long getUserActive() {
		String numberAsString;
		long actualReturn = 0;

		// Same contract as getUserOnline: absent gives 0, non-numeric throws.
		if ((numberAsString = (String) stats.getAllStats().getValue(
				"sess-man/Active user connections")) != null) {

			actualReturn = Long.valueOf(numberAsString);

		} else {
			System.out.println("error getting number");
		}

		return actualReturn;
	}

	/**
	 * @return total count of maximum sessions count achieved during current day
	 */
	protected static long getMaxSessionsToday() {
		String numberAsString;
		long actualReturn = 0;

		// Same contract as getUserOnline: absent gives 0, non-numeric throws.
		if ((numberAsString = (String) stats.getAllStats().getValue(
				"sess-man/Maximum user sessions today")) != null) {
			

			actualReturn = Long.valueOf(numberAsString);
		} else {
			System.out.println("error getting number");
		}

		return actualReturn;
	}

	/**
	 * @return total count of maximum sessions count achieved during previous
	 * day
	 */
	protected static long getMaxSessionsYesterday() {
		String numberAsString;
		long actualReturn = 0;

		// Same contract as getUserOnline: absent gives 0, non-numeric throws.
		if ((numberAsString = (String) stats.getAllStats().getValue(
				"sess-man/Maximum user sessions yesterday")) != null) {
			

			actualReturn = Long.valueOf(numberAsString);
		} else {
			System.out.println("error getting number");
		}

		return actualReturn;
	}

	/**
	 * @return information about all registered virtual hosts
	 */
	protected static List<BareJID> getVHosts() {
		List<BareJID> toReturn = new ArrayList<BareJID>();

		for (JID jid : vhost.getAllVHosts()) {
			// Only the bare part of each vhost JID is kept.
			toReturn.add(jid.getBareJID());
		}

		return toReturn;

	}

	/**
	 * @return {@code Element} representation of all information acuired from
	 * all components that are registered to message-router
	 */
	protected static Element getComponentInfo() {
		Element allCmpInfo = new Element("components");

		try {
			// Both id-names properties must be String[]. If either is missing, Arrays.asList
			// throws before the loop and the element comes back empty.
			Map<String, Object> props = configurator.getProperties("message-router");
			List<String> cmpsNames = new ArrayList<String>(10);

			// Receivers come before registrators. A name in both lists gets two children.
			cmpsNames.addAll(Arrays.asList((String[])props.get("components/msg-receivers/id-names")));
			cmpsNames.addAll(Arrays.asList((String[])props.get("components/registrators/id-names")));

			for (String name : cmpsNames) {
				Configurable component =
						(Configurable) configurator.getComponent(name);

				if (component != null) {
					allCmpInfo.addChild(component.getComponentInfo()
							.toElement());
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Problem obtaining Configurator", ex);
		}

		return allCmpInfo;
	}

	/**
	 * Gets the last cluster node count.
	 * 
	 * @return the last cluster node count.
	 */
	public static int getClusterNodesCount() {
		int ret;
		
		// Zero outside cluster mode or while the clustered session manager is unavailable.
		if (clusterMode && sessclust != null) {
			ret = sessclust.getStrategy().getAllNodes().size();
		} else {
			ret = 0;
		}
		
		return ret;
	}

	/**
	 * Initialization of all type of objects needed to ensure success of getting
	 * data for report
	 *
	 */
	protected static void init() {

		// Lookups by name may return null; updateData re-runs init in that case.
		configurator = XMPPServer.getConfigurator();
		sess = (SessionManager) configurator.getComponent("sess-man");
		stats = (StatisticsCollector) configurator.getComponent("stats");

		vhost = (VHostManager) configurator.getComponent("vhost-man");

		String clustered = System.getProperty(CLUSTER_MODE);
		// Boolean.valueOf is true only for "true" in any case; an absent property gives false.
		clusterMode = Boolean.valueOf(clustered);

		if (clusterMode) {
			// In cluster mode sess-man must be a SessionManagerClustered, otherwise the cast
			// throws.
			sessclust = (SessionManagerClustered) configurator.getComponent(
					"sess-man");
		}
	}
}
