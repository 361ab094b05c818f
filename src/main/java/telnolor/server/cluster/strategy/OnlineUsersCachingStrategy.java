package telnolor.server.cluster.strategy;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.licence.LicenceChecker;
import telnolor.licence.callbacks.LicenceCheckerUpdateCallbackImplACS;
import telnolor.stats.MaxDailyCounterQueue;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * ACS clustering strategy of sess-man: it caches the connections of users
 * online on every cluster node and keeps the cluster's daily maximum of them,
 * which the ACS licence checker reads.
 *
 * @see telnolor.acs.Activator
 */
public class OnlineUsersCachingStrategy implements ClusteringStrategyIfc<ConnectionRecordExt> {
	private static final Logger log = Logger.getLogger(OnlineUsersCachingStrategy.class.getName());

	/**
	 * Statistic read by the ACS licence callback under <tt>sess-man/</tt>; the queue itself stands
	 * under the same name with <tt>[C]</tt>.
	 */
	public static final String MAX_DAILY_USERS_STAT =
			"strategy/OnlineUsersCachingStrategy/Max daily users sessions count last month (whole cluster)";

	/**
	 * Days of daily maxima kept, about one month.
	 */
	private static final int MONTH_DAYS = 31;

	/**
	 * Unlike CacheContener, this cache drops a user's map once it holds no connections.
	 */
	private final CacheContenerIfc cache = new CacheContenerV2();
	/**
	 * getAllNodes returns a live read-only view of this list, not a copy; addIfAbsent keeps each
	 * node once.
	 */
	private final CopyOnWriteArrayList<JID> nodes = new CopyOnWriteArrayList<JID>();
	private final MaxDailyCounterQueue maxDailyUsers = new MaxDailyCounterQueue(MONTH_DAYS);

	/**
	 * Created by the server with no arguments; registers the ACS licence checker.
	 */
	public OnlineUsersCachingStrategy() {
		// Each new instance registers the "acs" checker again and passes itself to the callback.
		LicenceChecker.getLicenceChecker("acs", new LicenceCheckerUpdateCallbackImplACS("acs", this));
	}

	@Override
	public List<JID> getAllNodes() {
		return Collections.unmodifiableList(nodes);
	}

	@Override
	public void nodeConnected(JID node) {
		if (nodes.addIfAbsent(node)) {
			log.log(Level.FINE, "Cluster node connected: {0}", node);
		}
	}

	/**
	 * Drops the node and every cached connection on it.
	 */
	@Override
	public void nodeDisconnected(JID node) {
		nodes.remove(node);
		// The node's connections go with it, so containsJid no longer finds users who were only on
		// that node.
		cache.removeAllForNode(node);
		log.log(Level.FINE, "Cluster node disconnected: {0}", node);
	}

	@Override
	public void usersConnected(ConnectionRecordExt... connections) {
		cache.usersConnected(connections);
		// Samples the size after every connect, and the queue keeps the day's maximum, so a peak
		// between two statistics reads is still counted. Disconnects only lower the size, so they
		// need no sample.
		maxDailyUsers.put(cache.connectionsSize());
	}

	@Override
	public void userDisconnected(ConnectionRecordExt connection) {
		cache.userDisconnected(connection);
	}

	@Override
	public boolean containsJid(BareJID jid) {
		return cache.containsJid(jid);
	}

	@Override
	public ConnectionRecordExt getConnectionRecord(JID jid) {
		return cache.getConnectionRecord(jid);
	}

	@Override
	public void getStatistics(String compName, StatisticsList list) {
		// Samples again so today's entry exists even when no user connected today.
		maxDailyUsers.put(cache.connectionsSize());
		// Text form for display, e.g. "[3]"; the "[C]" entry is the queue object itself, which the
		// ACS callback reads.
		list.add(compName, MAX_DAILY_USERS_STAT, maxDailyUsers.toString());
		list.add(compName, MAX_DAILY_USERS_STAT + "[C]", maxDailyUsers);
	}
}    // OnlineUsersCachingStrategy
