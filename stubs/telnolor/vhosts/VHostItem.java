/*
 * Stand-in for the XMPP server's virtual host record: the vhost and whether
 * it is enabled.
 */
package telnolor.vhosts;

import telnolor.xmpp.JID;

public class VHostItem {

	private final JID vhost;
	private final boolean enabled;

	public VHostItem(JID vhost, boolean enabled) {
		this.vhost = vhost;
		this.enabled = enabled;
	}

	public JID getVHost() {
		return vhost;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
