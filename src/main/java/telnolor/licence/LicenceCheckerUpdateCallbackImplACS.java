package telnolor.licence;

import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.server.XMPPServer;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManager;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * {@code LicenceCheckerUpdateCallbackImplACS} provides method from generic
 * LicenceCheckerUpdateCallbackImpl with cluster nodes data gatherer.
 *
 */
public class LicenceCheckerUpdateCallbackImplACS
		extends LicenceCheckerUpdateCallbackImpl {

	/**
	 * Strategy is used to get information about current number of instances in
	 * cluster
	 */
	private final ClusteringStrategyIfc<ConnectionRecordExt> strategy;
	private static final Logger log = Logger
			.getLogger(LicenceCheckerUpdateCallbackImplACS.class.getName());

	/**
	 * Constructor, <tt>cmpName<tt/> is used to initiate inherited
	 * {@code LicenceCheckerUpdateCallbackImpl } constructor it is important to
	 * have the same one that is used to identify component using this callback
	 *
	 * @see
	 * LicenceCheckerUpdateCallbackImpl#LicenceCheckerUpdateCallbackImpl(String)
	 *
	 * @param cmpName name of the component
	 * @param strategy
	 */
	public LicenceCheckerUpdateCallbackImplACS(String cmpName,
			ClusteringStrategyIfc<ConnectionRecordExt> strategy) {
		super(cmpName);
		this.strategy = strategy;
	}

	/**
	 * @see LicenceCheckerUpdateCallbackImpl#getComponentAdditionalData()
	 */
	@Override
	public Element getComponentAdditionalData() {

		Element e = super.getComponentAdditionalData();

		try {
			// If building activeUsers throws, clusterNodesCount is skipped too, but the base
			// element is still returned.
			e.addChild(
					new Element("activeUsers", this.getCachedConnections()));

			e.addChild(new Element("clusterNodesCount", this.countClusterNodes()));
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Problem creating StatisticsData", ex);
		}

		return e;
	}

	/**
	 * Takes information from {@code ClusteringStrategy} how many cluster nodes
	 * are visible at the moment
	 * @return count of cluster nodes visible at the moment
	 */
	String countClusterNodes() {
		// Returned as a String because it becomes element text.
		return String.valueOf(strategy.getAllNodes().size());
	}

	/**
	 * @see LicenceCheckerUpdateCallbackImpl#additionalValidation(telnolor.licence.Licence)
	 */
	@Override
	public boolean additionalValidation(Licence lic) {

		try {
			String vhostName = lic.getPropertyAsString("vhost-name");
			// An absent max-number-acs-nodes means no limit. A node count equal to the limit
			// passes.
			Integer maxAcs = lic.getPropertyAsInteger("max-number-acs-nodes");

			if ((maxAcs != null) && strategy.getAllNodes().size() > maxAcs) {
				log.log(Level.WARNING, "Too much ACS nodes.");

				return false;
			}

			// An absent vhost-name skips every vhost test.
			if (vhostName != null) {

				JID vhost = JID.jidInstanceNS(vhostName);
				VHostManager vmanComponent = (VHostManager) XMPPServer
						.getConfigurator().getComponent("vhost-man");
				
				// Membership uses JID equality against the managed vhost list.
				if (!vmanComponent.getAllVHosts().contains(vhost)) {
					log.log(Level.WARNING, "Required VHost is not managed by Telnolor.");

					return false;
				} else {
					VHostItem item = vmanComponent.getVHostItem(vhost.getDomain());

					// A null result means the item validated; any other value is the error text.
					String res = vmanComponent.getComponentRepository()
							.validateItem(item);
					if (res != null) {
						log.log(Level.WARNING, "Cannot validate vhost " +
											   vhost + ": " + res);

						return false;
					}
				}
			}
			return true;

		} catch (Exception e) {
			// Any exception, such as a missing component or a failed cast, counts as failed
			// validation.
			log.log(Level.WARNING, "Problem on validating licence", e);

			return false;
		}
	}

	/**
	 * Method calling static component in proper container to obtain current
	 * number of connections that are cached.
	 * @return count of cached sessions in StrategyClustered
	 */
	String getCachedConnections() {
		// Null if the statistic is absent. If it is not a String the cast throws, and the caller
		// catches that.
		return (String) LicenceCheckerUpdater.stats.getAllStats().getValue(
				"cl-caching-strat/Cached conns");
	}
	
}
