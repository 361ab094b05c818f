/*
 * Stand-in for the XMPP server's telnolor.xmpp.BareJID: the user@domain part
 * of an address, with no resource.
 */
package telnolor.xmpp;

public class BareJID implements Comparable<BareJID> {

	private final String bare;

	private BareJID(String bare) {
		this.bare = bare;
	}

	/**
	 * @param jid user@domain, domain, or either with a /resource, which is dropped.
	 */
	public static BareJID bareJIDInstance(String jid) {
		int slash = jid.indexOf('/');
		return new BareJID(slash < 0 ? jid : jid.substring(0, slash));
	}

	@Override
	public int compareTo(BareJID other) {
		return bare.compareTo(other.bare);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BareJID && bare.equals(((BareJID) other).bare);
	}

	@Override
	public int hashCode() {
		return bare.hashCode();
	}

	@Override
	public String toString() {
		return bare;
	}
}
