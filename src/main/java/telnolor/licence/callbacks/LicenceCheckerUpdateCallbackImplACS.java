/*
 * Extends the licence checker callback with cluster data. It adds active-user and cluster-node
 * figures to the component report, and it checks a licence against weekly online-user and
 * cluster-node maxima and an optional required vhost. Both the report and the validation read from
 * the statistics held by LicenceCheckerUpdater, looked up by statistic path strings. The
 * single-value paths feed the report, and the collection paths ending in "[C]" feed the limit
 * checks.
 */
package telnolor.licence.callbacks;

import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.licence.Licence;
import telnolor.licence.LicenceCheckerUpdateCallbackImpl;
import telnolor.licence.LicenceCheckerUpdater;
import telnolor.server.XMPPServer;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.stats.MaxDailyCounterQueue;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManager;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * Implementation of LicenceCheckerUpdateCallback for ACS extended a bit for 
 * cluster information.
 */
public class LicenceCheckerUpdateCallbackImplACS extends LicenceCheckerUpdateCallbackImpl {
	private ClusteringStrategyIfc<ConnectionRecordExt> clusteringStrategy;
	
	/**
	 * Number of most recent daily entries that the licence limits are checked against in
	 * additionalValidation.
	 */
	final int weekDays = 7;
	private static final Logger log = Logger.getLogger(LicenceCheckerUpdateCallbackImplACS.class.getName());


	/**
	 * Constructor for useful and meaningful instance.
	 *
	 * @param cmpName name of the component using LicenceChecker utility
	 *                methods, passed to the super class.
	 * @param strategy reference to a clustering strategy of type ACS.
	 */
    public LicenceCheckerUpdateCallbackImplACS(String cmpName, ClusteringStrategyIfc<ConnectionRecordExt> strategy) {
        super(cmpName);
	clusteringStrategy = strategy;
    }

    @Override
    public Element getComponentAdditionalData() {

        // Each field has its own try block, so a missing or mistyped statistic drops only that
        // field. The outer catch covers anything else, and the element from the superclass is
        // returned in every case.
        Element componentAdditionalData = super.getComponentAdditionalData();
        
        try {
            try {
                componentAdditionalData.addChild( new Element( "activeUsers", activeUsers() ) );
            } catch (Exception ex) {
                log.warning("Cannot retrieve activeUsers. Field skipped. (msg:" + ex.getMessage() + ")");
		if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Cannot retrieve activeUsers. Field skipped. (msg:" + ex.getMessage() + ")", ex);            
            }
            try {
                componentAdditionalData.addChild( new Element( "clusterNodesCount", clusterNodesCount() ) );
            } catch (Exception ex) {
                log.warning("Cannot retrieve clusterNodesCount. Field skipped. (msg:" + ex.getMessage() + ")");
		if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Cannot retrieve clusterNodesCount. Field skipped. (msg:" + ex.getMessage() + ")", ex);            
            }
        } catch ( Exception e ) {
            log.log( Level.SEVERE, "Problem creating StatisticsData", e );
        }
        
        return componentAdditionalData;
    }
    
    private String clusterNodesCount() {
        // The cast throws if the statistic is not a String, and getComponentAdditionalData turns
        // that exception into a skipped field.
        return (String) LicenceCheckerUpdater.getStats().getAllStats().getValue("cl-comp/Max daily cluster nodes count in last month"); 
    }

    /**
     * Additional validation of provided licence: user and cluster node limits
     * over the last week and the required vhost.
     * @param lic Licence to validate.
     * @return true if licence is valid, otherwise false.
     */
    public boolean additionalValidation(Licence lic) {
        try {
	    // A licence without max-online-users skips the user check entirely.
	    Integer maxOnlineUsers = lic.getPropertyAsInteger("max-online-users");      
	    if (maxOnlineUsers != null) {
		MaxDailyCounterQueue collectionValue = (MaxDailyCounterQueue) LicenceCheckerUpdater
			.getStats()
			.getAllStats()
   .getCollectionValue("sess-man/strategy/OnlineUsersCachingStrategy/Max daily users sessions count last month (whole cluster)[C]");
		
		// The last weekDays (7) entries of the whole-cluster daily session maxima are handed to
		// isLimitSurpassedAllItems together with the licence limit. If the statistic is missing,
		// the null queue throws here, and the method returns false.
		boolean limitSurpassedAllItems = collectionValue.
			isLimitSurpassedAllItems(weekDays, maxOnlineUsers);
		if (log.isLoggable(Level.FINEST)) {
		    log.log(Level.FINEST, "Checking licence limits, maxUsersLastWeek: {0}, maxOnlineUsers(licence): {1}, userLimitSurpassed: {2}", 
				new Object[] {collectionValue.subQueue(weekDays), maxOnlineUsers, limitSurpassedAllItems});
		}
		
		if (limitSurpassedAllItems) {
		    log.log(Level.WARNING, "Licence user limits exceeded! Max users " +
			"last week: {0}, Max allowed users (licence): {1}", new Object[]{
			    collectionValue.subQueue(weekDays), maxOnlineUsers});
		    return false;
		}
	    }
	    
	    // Same pattern as the user check, applied to daily cluster node counts; a licence without
	    // max-cluster-nodes skips it.
	    Integer maxClusterNodes = lic.getPropertyAsInteger("max-cluster-nodes");
	    if (maxClusterNodes != null) {
			MaxDailyCounterQueue collectionValue = (MaxDailyCounterQueue) LicenceCheckerUpdater
				.getStats().getAllStats().getCollectionValue("cl-comp/Max daily cluster nodes count in last month[C]");
			boolean limitSurpassedAllItems = collectionValue.
				isLimitSurpassedAllItems(weekDays, maxClusterNodes);
			if (log.isLoggable(Level.FINEST)) {
			    log.log(Level.FINEST, "Checking licence limits, maxNodesLastWeek: {0},"
				    + " maxNumberOfACSNodes(licence): {1}, clusterNodesSurpassed: {2}",
				    new Object[] {collectionValue, maxClusterNodes, limitSurpassedAllItems});
			}

		    if (limitSurpassedAllItems) {
			log.log(Level.WARNING, "Too many ACS nodes ({0} of allowed {1}).",
				new Object[]{collectionValue, maxClusterNodes});
			return false;
		    }
	    }           

	    // Once both limits pass, a licence that names no vhost is valid.
	    String propertyAsString = lic.getPropertyAsString("vhost-name");
	    if (propertyAsString == null) {
	      return true;
	    }

	    // The named vhost must be among the managed vhosts and its item must validate.
	    // validateItem returns null on success, or a message that is logged.
	    JID jid = JID.jidInstanceNS(propertyAsString);
	    VHostManager vhManager = (VHostManager) XMPPServer.getConfigurator().getComponent("vhost-man");
	    if (!vhManager.getAllVHosts().contains(jid)){
	      log.log(Level.WARNING, "Required VHost is not managed by Telnolor.");
	      return false;      
	    }      

	    VHostItem vHostItem = vhManager.getVHostItem(jid.getDomain());
	    String res = vhManager.getComponentRepository().validateItem(vHostItem);
	    if (res == null) {
	      return true;
	    } else {
	      log.log(Level.WARNING, "Cannot validate vhost " + jid + ": " + res );
	      return false;      
	    }

        }
        catch (Exception e) {
            log.log(Level.WARNING, "Problem on validating licence", e);
        }

        // Reached only after an exception in the checks above, so any failure while validating
        // makes the licence invalid.
        return false;
    }

    private String activeUsers() {
        // Reads the whole-cluster maximum daily session count as a String, for the activeUsers
        // report field.
        return (String) LicenceCheckerUpdater.getStats().getAllStats().getValue("sess-man/strategy/OnlineUsersCachingStrategy/Max daily users sessions count last month (whole cluster)");
    }
}
