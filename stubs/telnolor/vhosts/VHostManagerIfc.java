/*
 * Stand-in for the XMPP server's virtual host manager interface.
 */
package telnolor.vhosts;

import java.util.List;

import telnolor.xmpp.JID;

public interface VHostManagerIfc {

	List<JID> getAllVHosts();
}
