package telnolor.server.cluster.strategy;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * A user connection as the cluster caches it: the node the user is connected
 * to, the user's full JID, the connection id and the last presence sent.
 */
public class ConnectionRecordExt {

	private final JID node;
	private final JID userJid;
	/**
	 * Only connectionId and lastPresence change after construction; volatile lets other threads
	 * see a new value without a lock.
	 */
	private volatile JID connectionId;
	private volatile Element lastPresence;

	public ConnectionRecordExt(JID node, JID userJid, JID connectionId) {
		this.node = node;
		this.userJid = userJid;
		this.connectionId = connectionId;
	}

	public JID getNode() {
		return node;
	}

	public JID getUserJid() {
		return userJid;
	}

	public JID getConnectionId() {
		return connectionId;
	}

	/**
	 * Changed when the user's connection is re-keyed, e.g. on a resumed stream.
	 */
	public void setConnectionId(JID connectionId) {
		this.connectionId = connectionId;
	}

	public void setLastPresence(Element lastPresence) {
		this.lastPresence = lastPresence;
	}

	@Override
	public String toString() {
		return "node: " + node + ", user: " + userJid + ", connection: " + connectionId
				+ ", presence: " + lastPresence;
	}
}    // ConnectionRecordExt
