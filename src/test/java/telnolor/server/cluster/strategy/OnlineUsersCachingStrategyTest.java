/*
 * Tests OnlineUsersCachingStrategy's node list, connection cache and daily maximum statistic, and
 * the two cache classes: CacheContenerV2 drops a user's map once it empties, even while a
 * connection waits on that map, whereas CacheContener keeps emptied maps.
 */
package telnolor.server.cluster.strategy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.Test;

import telnolor.stats.StatisticsList;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class OnlineUsersCachingStrategyTest {

	private final JID node1 = JID.jidInstanceNS("sess-man@node1");
	private final JID node2 = JID.jidInstanceNS("sess-man@node2");
	private final BareJID alice = BareJID.bareJIDInstance("alice@example.com");
	private final BareJID bob = BareJID.bareJIDInstance("bob@example.com");

	private ConnectionRecordExt record(JID node, String user, String connId) {
		return new ConnectionRecordExt(node, JID.jidInstanceNS(user), JID.jidInstanceNS(connId));
	}

	@Test
	public void strategyCachesConnectionsOfEveryNode() {
		OnlineUsersCachingStrategy strategy = new OnlineUsersCachingStrategy();
		strategy.nodeConnected(node1);
		strategy.nodeConnected(node2);
		// A repeated nodeConnected is ignored, so node2 appears once in getAllNodes.
		strategy.nodeConnected(node2);
		ConnectionRecordExt alicePhone = record(node1, "alice@example.com/phone", "c2s@node1/1");
		ConnectionRecordExt aliceLaptop = record(node2, "alice@example.com/laptop", "c2s@node2/2");
		strategy.usersConnected(alicePhone, aliceLaptop, record(node2, "bob@example.com/pc", "c2s@node2/3"));

		assertEquals(Arrays.asList(node1, node2), strategy.getAllNodes());
		assertSame(aliceLaptop, strategy.getConnectionRecord(JID.jidInstanceNS("alice@example.com/laptop")));
		assertTrue(strategy.containsJid(bob));

		StatisticsList stats = new StatisticsList();
		// getStatistics first records the current size, 3, so the text form reads [3] and the
		// collection holds one day of 3.
		strategy.getStatistics("sess-man", stats);
		assertEquals("[3]", stats.getValue("sess-man/" + OnlineUsersCachingStrategy.MAX_DAILY_USERS_STAT));
		Collection<?> daily = stats.getCollectionValue("sess-man/" + OnlineUsersCachingStrategy.MAX_DAILY_USERS_STAT + "[C]");
		assertEquals(Arrays.asList(3), Arrays.asList(daily.toArray()));

		// A node leaving takes its connections along, and bob's emptied map is dropped.
		strategy.nodeDisconnected(node2);
		assertEquals(Arrays.asList(node1), strategy.getAllNodes());
		assertNull(strategy.getConnectionRecord(JID.jidInstanceNS("alice@example.com/laptop")));
		assertFalse(strategy.containsJid(bob));
		// alice's phone is on node1 and so survives node2 leaving.
		assertSame(alicePhone, strategy.getConnectionRecord(JID.jidInstanceNS("alice@example.com/phone")));

		strategy.userDisconnected(alicePhone);
		// With her last connection gone, alice is no longer contained, as V2 drops her emptied
		// map.
		assertFalse(strategy.containsJid(alice));
	}

	@Test
	public void cacheV2FollowsReKeyedConnections() {
		CacheContenerV2 cache = new CacheContenerV2();
		ConnectionRecordExt rec = record(node1, "alice@example.com/phone", "c2s@node1/1");
		cache.usersConnected(rec);
		cache.userChangedConnId(alice, rec.getConnectionId(), JID.jidInstanceNS("c2s@node1/2"));

		// Only the new connection id is left for alice after the re-key.
		assertArrayEquals(new JID[] {JID.jidInstanceNS("c2s@node1/2")}, cache.getConnectionIdsForJid(alice));
		// Disconnecting the record after the re-key still empties the cache: no connections and no
		// per-user maps remain.
		cache.userDisconnected(rec);
		assertFalse(cache.containsJid(alice));
		assertEquals(0, cache.connectionsSize());
		assertEquals(0, cache.mapSize());
	}

	@Test
	public void cacheV2KeepsConnectionWhoseMapWasDroppedMeanwhile() throws Exception {
		final CacheContenerV2 cache = new CacheContenerV2();
		ConnectionRecordExt phone = record(node1, "alice@example.com/phone", "c2s@node1/1");
		final ConnectionRecordExt laptop = record(node1, "alice@example.com/laptop", "c2s@node1/2");
		cache.usersConnected(phone);
		// getInternalData is a map keyed by bare JID; the value taken is alice's per-user map,
		// whose monitor the connecting thread will wait on.
		Object aliceMap = ((Map<?, ?>) cache.getInternalData()).get(alice);
		Thread connecting = new Thread() {
			public void run() {
				cache.usersConnected(laptop);
			}
		};
		synchronized (aliceMap) {
			// The laptop's connection waits on alice's map, which is dropped and replaced meanwhile.
			connecting.start();
			// Spinning until the thread is BLOCKED ensures it waits on alice's map before that map
			// is dropped and replaced.
			while (connecting.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			// This thread already holds the monitor, so its own calls can enter; the disconnect
			// empties and drops the map, and the pc connection makes a new one.
			cache.userDisconnected(phone);
			cache.usersConnected(record(node2, "alice@example.com/pc", "c2s@node2/3"));
		}
		connecting.join();

		assertSame(laptop, cache.getConnectionRecord(JID.jidInstanceNS("alice@example.com/laptop")));
		// Two connections, laptop and pc, in one map show the blocked call landed in alice's
		// current map and not in the dropped one.
		assertEquals(2, cache.connectionsSize());
		assertEquals(1, cache.mapSize());
	}

	@Test
	public void cacheKeepsEmptyMaps() {
		CacheContener cache = new CacheContener();
		ConnectionRecordExt phone = record(node1, "alice@example.com/phone", "c2s@node1/1");
		cache.usersConnected(phone, record(node2, "bob@example.com/pc", "c2s@node2/2"));
		assertSame(phone, cache.getConnectionRecord(JID.jidInstanceNS("alice@example.com/phone")));

		cache.userDisconnected(phone);
		cache.removeAllForNode(node2);
		assertEquals(0, cache.connectionsSize());
		// Unlike V2, CacheContener still contains alice and bob after their connections are gone,
		// and keeps both maps.
		assertTrue(cache.containsJid(alice));
		assertTrue(cache.containsJid(bob));
		assertEquals(2, cache.mapSize());
		// alice's connection ids come back as null rather than an empty array.
		assertNull(cache.getConnectionIdsForJid(alice));
	}
}
