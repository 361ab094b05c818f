/*
 * Stand-in for the XMPP server's telnolor.conf.Configurable: a component the
 * configurator sets up, which describes itself.
 */
package telnolor.conf;

public interface Configurable {

	default ComponentInfo getComponentInfo() {
		return new ComponentInfo(getClass());
	}
}
