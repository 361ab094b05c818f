/*
 * Stand-in for the XMPP server's description of a component: its class.
 */
package telnolor.conf;

import telnolor.xml.Element;

public class ComponentInfo {

	private final Class<?> componentClass;

	public ComponentInfo(Class<?> componentClass) {
		this.componentClass = componentClass;
	}

	public Element toElement() {
		return new Element("component", componentClass.getName());
	}
}
