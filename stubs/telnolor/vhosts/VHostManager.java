/*
 * Stand-in for the XMPP server's virtual host manager, vhost-man, and its
 * repository of vhost records.
 */
package telnolor.vhosts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.conf.Configurable;
import telnolor.xmpp.JID;

public class VHostManager implements VHostManagerIfc, Configurable {

	private final Map<String, VHostItem> items = new ConcurrentHashMap<String, VHostItem>();
	private final Repository repository = new Repository();

	public void addVHost(VHostItem item) {
		items.put(item.getVHost().getDomain(), item);
	}

	@Override
	public List<JID> getAllVHosts() {
		List<JID> vhosts = new ArrayList<JID>();
		for (VHostItem item : items.values()) {
			vhosts.add(item.getVHost());
		}
		return vhosts;
	}

	public VHostItem getVHostItem(String domain) {
		return items.get(domain);
	}

	public Repository getComponentRepository() {
		return repository;
	}

	/**
	 * The repository of vhost records.
	 */
	public static class Repository {

		/**
		 * @return null when the item is valid, else the reason it is not.
		 */
		public String validateItem(VHostItem item) {
			if (item == null) {
				return "no such vhost";
			}
			return item.isEnabled() ? null : "vhost " + item.getVHost() + " is disabled";
		}
	}
}
