/*
 * Stand-in for the XMPP server's session manager, sess-man: here only its
 * default host name.
 */
package telnolor.server.xmppsession;

import telnolor.conf.Configurable;
import telnolor.xmpp.BareJID;

public class SessionManager implements Configurable {

	private final BareJID defHostName;

	public SessionManager(BareJID defHostName) {
		this.defHostName = defHostName;
	}

	public BareJID getDefHostName() {
		return defHostName;
	}
}
