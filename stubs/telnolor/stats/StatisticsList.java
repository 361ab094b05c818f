/*
 * Stand-in for the XMPP server's statistics list: figures keyed
 * "component/name"; a collection's key ends in "[C]".
 */
package telnolor.stats;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatisticsList {

	private final Map<String, Object> stats = new LinkedHashMap<String, Object>();

	public void add(String comp, String name, Object value) {
		stats.put(comp + "/" + name, value);
	}

	void addAll(StatisticsList other) {
		stats.putAll(other.stats);
	}

	public Object getValue(String key) {
		return stats.get(key);
	}

	public Collection<?> getCollectionValue(String key) {
		return (Collection<?>) stats.get(key);
	}
}
