/*
 * Stand-in for the XMPP server's telnolor.conf.ConfiguratorAbstract: the
 * server's components by name and each one's properties.
 */
package telnolor.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConfiguratorAbstract {

	private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();
	private final Map<String, Map<String, Object>> properties =
			new ConcurrentHashMap<String, Map<String, Object>>();

	/**
	 * @return the component registered under the name, or null.
	 */
	public Object getComponent(String name) {
		return components.get(name);
	}

	public void putComponent(String name, Object component) {
		components.put(name, component);
	}

	/**
	 * @return the live properties of the named component, created empty when absent.
	 */
	public Map<String, Object> getProperties(String name) {
		return properties.computeIfAbsent(name, key -> new ConcurrentHashMap<String, Object>());
	}
}
