/*
 * Caches user connections across cluster nodes, grouped per bare JID into small insertion-ordered
 * maps keyed by connection id. The outer map is concurrent, and each inner map is guarded by
 * synchronizing on itself, so every read or write of one user's connections takes that map's lock.
 * Atomic counters track the total number of connections and the number of per-user maps. Per-user
 * maps are never removed, so mapSize only grows and containsJid stays true after a user's last
 * disconnect.
 */
package telnolor.server.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.sys.OnlineJidsReporter;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class CacheContener implements CacheContenerIfc, OnlineJidsReporter {
	private static final Logger log = Logger.getLogger(CacheContener.class.getName());

	/**
	 * Counters are atomic, as they are updated under different per-user map locks.
	 */
	private final AtomicInteger connectionCount = new AtomicInteger();
	/**
	 * Incremented only in usersConnected when a per-user map is created; never decremented in this
	 * class.
	 */
	private final AtomicInteger mapCount = new AtomicInteger();

	// bare user JID -> (connection id -> connection record)
	private final Map<BareJID, Map<JID, ConnectionRecordExt>> connectionsByJid =
			new ConcurrentSkipListMap<BareJID, Map<JID, ConnectionRecordExt>>();
	/**
	 * True from construction; setSync stores it and needsSync reports its negation.
	 */
	private boolean completeJidsInfo = true;

	public int connectionsSize() {
		return connectionCount.get();
	}

	public boolean containsJid(final BareJID jid) {
		return connectionsByJid.containsKey(jid);
	}

	/**
	 * Both overloads report false regardless of the JID.
	 */
	public boolean containsJidLocally(BareJID jid) {
		return false;
	}

	public boolean containsJidLocally(JID jid) {
		return false;
	}

	public int mapSize() {
		return mapCount.get();
	}

	public boolean needsSync() {
		return !completeJidsInfo;
	}

	@Override
	public void setSync(boolean completeJidsInfo) {
		this.completeJidsInfo = completeJidsInfo;
	}

	@Override
	public void removeAllForNode(final JID node) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Removing connections from cache for node: {0}", node);
		}
		// Walks every user's map under that map's lock and removes records whose node equals the
		// given node. Maps emptied this way stay in the outer map.
		for (Map.Entry<BareJID, Map<JID, ConnectionRecordExt>> entry : connectionsByJid.entrySet()) {
			Map<JID, ConnectionRecordExt> conMap = entry.getValue();
			synchronized(conMap) {
				for (Iterator<Map.Entry<JID, ConnectionRecordExt>> it =
						conMap.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<JID, ConnectionRecordExt> connectionEntry = it.next();
					if (node.equals(connectionEntry.getValue().getNode())) {
						it.remove();
						connectionCount.decrementAndGet();
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "Removed connection: {0}", connectionEntry.getValue());
						}
					} else {
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "Different node: {0}", connectionEntry.getValue());
						}
					}
				}
			}
		}
	}

	public void updatePresence(Element presence, ConnectionRecordExt conRec) {
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(conRec.getUserJid().getBareJID());
		if (conMap != null) {
			synchronized (conMap) {
				// Only an already cached record is updated; a presence for an unknown connection
				// id is ignored.
				ConnectionRecordExt existingConRec = conMap.get(conRec.getConnectionId());
				if (existingConRec != null) {
					existingConRec.setLastPresence(presence);
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "Last presence set for: {0}", existingConRec);
					}
				}
			}
		}
	}

	public void userDisconnected(ConnectionRecordExt conRec) {
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(conRec.getUserJid().getBareJID());
		if (conMap != null) {
			synchronized (conMap) {
				// The counter drops only when a record was really removed, so a repeated
				// disconnect for the same id leaves it unchanged.
				if (conMap.remove(conRec.getConnectionId()) != null) {
					connectionCount.decrementAndGet();
				}
			}
		}
	}

	@Override
	public void usersConnected(ConnectionRecordExt... conRecs) {
		for (ConnectionRecordExt conRec : conRecs) {
			Map<JID, ConnectionRecordExt> conMap = null;
			// Lookup and creation of the per-user map share a lock on the outer map, so two
			// threads connecting the same user cannot each create a map and overwrite one another.
			synchronized (connectionsByJid) {
				conMap = connectionsByJid.get(conRec.getUserJid().getBareJID());
				if (conMap == null) {
					conMap = new LinkedHashMap<JID, ConnectionRecordExt>(2);
					connectionsByJid.put(conRec.getUserJid().getBareJID(), conMap);
					mapCount.incrementAndGet();
				}
			}
			synchronized (conMap) {
				// Re-adding an existing connection id replaces the record without counting it. For
				// example, connecting the same id twice leaves connectionsSize at 1.
				if (conMap.put(conRec.getConnectionId(), conRec) == null) {
					connectionCount.incrementAndGet();
				}
			}
		}
	}

	public JID[] getConnectionIdsForJid(BareJID userId) {
		JID[] result = null;
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(userId);
		if (conMap != null) {
			synchronized (conMap) {
				int size = conMap.size();
				// Returns null rather than an empty array, both when the user was never seen and
				// when the user's map has been emptied.
				if (size > 0) {
					result = conMap.keySet().toArray(new JID[size]);
				}
			}
		}
		return result;
	}

	@Override
	public ConnectionRecordExt getConnectionRecord(JID userId) {
		ConnectionRecordExt result = null;
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(userId.getBareJID());
		if (conMap != null) {
			synchronized (conMap) {
				// Matches the full JID, resource included, against each record's user JID, and the
				// first match in insertion order wins.
				for (ConnectionRecordExt rec : conMap.values()) {
					if (userId.equals(rec.getUserJid())) {
						result = rec;
						break;
					}
				}
			}
		}
		return result;
	}

	public Set<ConnectionRecordExt> getConnectionRecords(BareJID userId) {
		Set<ConnectionRecordExt> result = null;
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(userId);
		if (conMap != null) {
			synchronized (conMap) {
				// The copy is taken under the lock, so the caller can iterate it without holding
				// the map's lock.
				result = new LinkedHashSet<ConnectionRecordExt>(conMap.values());
			}
		}
		return result;
	}

	public Object getInternalData() {
		// Returns the live outer map itself; inner maps reached through it are only consistent
		// when read under their own lock.
		return connectionsByJid;
	}

	public List<JID> getNodesForJid(JID userId) {
		List<JID> result = null;
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(userId.getBareJID());
		if (conMap != null) {
			synchronized (conMap) {
				int size = conMap.size();
				if (size > 0) {
					result = new ArrayList<JID>(size);
					for (ConnectionRecordExt rec : conMap.values()) {
						// Removes duplicates with a list scan and keeps the order of first
						// appearance. For example, records on nodes A, B, A yield [A, B].
						if (!result.contains(rec.getNode())) {
							result.add(rec.getNode());
						}
					}
				}
			}
		}
		return result;
	}

	public boolean hasCompleteJidsInfo() {
		return this.completeJidsInfo;
	}

}    // CacheContener
