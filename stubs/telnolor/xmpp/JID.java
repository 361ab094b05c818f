/*
 * Stand-in for the XMPP server's telnolor.xmpp.JID: a full address,
 * user@domain/resource, whose user and resource parts may be absent.
 */
package telnolor.xmpp;

public class JID {

	private final BareJID bareJID;
	private final String resource;

	private JID(BareJID bareJID, String resource) {
		this.bareJID = bareJID;
		this.resource = resource;
	}

	/**
	 * Parses the address without checking it.
	 */
	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		return new JID(BareJID.bareJIDInstance(jid), slash < 0 ? null : jid.substring(slash + 1));
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	public String getDomain() {
		String bare = bareJID.toString();
		return bare.substring(bare.indexOf('@') + 1);
	}

	public String getResource() {
		return resource;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JID && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}
}
