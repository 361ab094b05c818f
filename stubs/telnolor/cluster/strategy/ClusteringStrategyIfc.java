/*
 * Stand-in for the XMPP server's clustering strategy interface: the calls by
 * which sess-man tells its strategy about cluster nodes and user connections,
 * asks it about users, and gathers its statistics.
 */
package telnolor.cluster.strategy;

import java.util.List;

import telnolor.stats.StatisticsList;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public interface ClusteringStrategyIfc<E> {

	List<JID> getAllNodes();

	void nodeConnected(JID node);

	void nodeDisconnected(JID node);

	@SuppressWarnings("unchecked")
	void usersConnected(E... connections);

	void userDisconnected(E connection);

	boolean containsJid(BareJID jid);

	E getConnectionRecord(JID jid);

	/**
	 * Adds the strategy's figures to the list under the component's name.
	 */
	void getStatistics(String compName, StatisticsList list);
}
