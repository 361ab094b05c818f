/*
 * Checks the acs licence callback that OnlineUsersCachingStrategy registers: its report data holds
 * the daily user and cluster node maxima, and its extra validation applies max-online-users,
 * max-cluster-nodes and vhost-name from a licence to the figures in the shared statistics.
 */
package telnolor.licence.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import telnolor.TestHost;
import telnolor.licence.LicenceChecker;
import telnolor.licence.LicenceCheckerUpdateCallback;
import telnolor.licence.LicenceImpl;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.stats.MaxDailyCounterQueue;
import telnolor.xmpp.JID;

public class LicenceCheckerUpdateCallbackImplACSTest {

	private OnlineUsersCachingStrategy strategy;
	private LicenceCheckerUpdateCallback callback;
	private MaxDailyCounterQueue clusterNodes;

	@Before
	public void setUp() {
		strategy = new OnlineUsersCachingStrategy();
		TestHost.sessMan.setStrategy(strategy);
		callback = LicenceChecker.getLicenceChecker("acs").getUpdateCall();
		clusterNodes = new MaxDailyCounterQueue(31);
		// A queue whose one day holds 2 nodes is published under cl-comp both as text and as the
		// [C] collection, the same two forms the strategy uses for its users.
		clusterNodes.add(2);
		TestHost.stats.add("cl-comp", "Max daily cluster nodes count in last month", clusterNodes.toString());
		TestHost.stats.add("cl-comp", "Max daily cluster nodes count in last month[C]", clusterNodes);
	}

	/**
	 * The licence is built straight from bytes with no signature, since these tests exercise only
	 * additionalValidation.
	 */
	private static LicenceImpl licence(String properties) {
		return new LicenceImpl(properties.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The strategy's own queue, as the callback reads it through the statistics.
	 */
	private MaxDailyCounterQueue dailyUsers() {
		// The [C] entry is the live queue, so changes made to it here change what the callback
		// reads.
		return (MaxDailyCounterQueue) TestHost.stats.getAllStats().getCollectionValue(
				"sess-man/" + OnlineUsersCachingStrategy.MAX_DAILY_USERS_STAT + "[C]");
	}

	@Test
	public void reportHoldsUsersAndClusterNodes() {
		JID node = JID.jidInstanceNS("sess-man@example.com");
		strategy.usersConnected(new ConnectionRecordExt(node, JID.jidInstanceNS("alice@example.com/a"),
				JID.jidInstanceNS("c2s@example.com/1")));

		assertEquals("<acs><activeUsers>[1]</activeUsers><clusterNodesCount>[2]</clusterNodesCount></acs>",
				callback.getComponentAdditionalData().toString());
	}

	@Test
	public void limitsFailOnlyWhenSurpassedAllWeek() {
		MaxDailyCounterQueue users = dailyUsers();
		// Days are 5 then six times 50: the last seven days still hold the 5, under the limit of
		// 10, so the licence passes; one more 50 pushes the 5 out and all seven exceed 10.
		users.clear();
		users.add(5);
		users.addAll(Collections.nCopies(6, 50));
		assertTrue("one quiet day in seven keeps the licence",
				callback.additionalValidation(licence("max-online-users=10\n")));
		users.add(50);
		assertFalse("the quiet day is eight days old",
				callback.additionalValidation(licence("max-online-users=10\n")));

		assertTrue(callback.additionalValidation(licence("max-cluster-nodes=2\n")));
		// The cluster has 2 nodes, so a limit of 2 holds and a limit of 1 fails.
		assertFalse(callback.additionalValidation(licence("max-cluster-nodes=1\n")));
	}

	@Test
	public void requiredVHostMustBeManagedAndValid() {
		assertTrue(callback.additionalValidation(licence("vhost-name=example.com\n")));
		assertFalse(callback.additionalValidation(licence("vhost-name=other.example.com\n")));
		assertFalse(callback.additionalValidation(licence("vhost-name=disabled.example.com\n")));
	}
}
