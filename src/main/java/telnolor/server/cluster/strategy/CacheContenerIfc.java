/*
 * Declares the connection-cache operations shared by CacheContener and CacheContenerV2:
 * connecting, disconnecting, lookup by full JID, bare-JID presence, purging by node, and the sync
 * flag.
 */
package telnolor.server.cluster.strategy;

import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public interface CacheContenerIfc {

	void setSync(boolean completeJidsInfo);
	
	void removeAllForNode(final JID comp_node_id);

	boolean containsJid(final BareJID caller_id);

	ConnectionRecordExt getConnectionRecord(final JID user);

	void userDisconnected(ConnectionRecordExt conn_rec);

	void usersConnected(ConnectionRecordExt... conn_recs);

	/**
	 * Counts the cached connections.
	 */
	int connectionsSize();
}    // CacheContenerIfc
