/*
 * Stand-in for the XMPP server's clustered session manager, which holds the
 * clustering strategy that the server's module manager hands it.
 */
package telnolor.cluster;

import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.server.xmppsession.SessionManager;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class SessionManagerClustered extends SessionManager {

	private volatile ClusteringStrategyIfc<?> strategy;

	public SessionManagerClustered(BareJID defHostName) {
		super(defHostName);
	}

	public ClusteringStrategyIfc<?> getStrategy() {
		return strategy;
	}

	/**
	 * Takes the new strategy into use and tells it of this server's own cluster node.
	 */
	public void setStrategy(ClusteringStrategyIfc<?> strategy) {
		this.strategy = strategy;
		if (strategy != null) {
			strategy.nodeConnected(JID.jidInstanceNS("sess-man@" + getDefHostName()));
		}
	}
}
