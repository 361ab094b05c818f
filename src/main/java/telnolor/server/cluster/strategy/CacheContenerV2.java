/*
 * Provides the same connection cache as CacheContener, but drops a per-user map from the outer
 * ConcurrentHashMap once it becomes empty. As a result, mapSize tracks users with live connections
 * and containsJid turns false after the last disconnect. Maps are dropped with the two-argument
 * remove under the inner map's lock, and usersConnected re-registers its map inside that same
 * lock. This covers a thread obtaining a map just as another drops it. The class also renames
 * connection ids and lets getNodesForJid filter by full JID.
 */
package telnolor.server.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.sys.OnlineJidsReporter;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Connection cache which drops per-user maps once they become empty.
 */
public class CacheContenerV2 implements CacheContenerIfc, OnlineJidsReporter {
	private static final Logger log = Logger.getLogger(CacheContenerV2.class.getName());

	private final AtomicInteger connectionCount = new AtomicInteger();
	private final AtomicInteger mapCount = new AtomicInteger();

	// bare user JID -> (connection id -> connection record)
	private final ConcurrentMap<BareJID, Map<JID, ConnectionRecordExt>> connectionsByJid =
			new ConcurrentHashMap<BareJID, Map<JID, ConnectionRecordExt>>();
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
				// The map is removed only while the key still points to this very map, and under
				// its lock, so no record can be added between the isEmpty check and the removal.
				// mapCount drops only when the removal succeeds.
				if (conMap.isEmpty() && connectionsByJid.remove(entry.getKey(), conMap)) {
					mapCount.decrementAndGet();
				}
			}
		}
	}

	public void updatePresence(Element presence, ConnectionRecordExt conRec) {
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(conRec.getUserJid().getBareJID());
		if (conMap != null) {
			synchronized (conMap) {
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
				if (conMap.remove(conRec.getConnectionId()) != null) {
					connectionCount.decrementAndGet();
					// Checked only after an actual removal, with the same lock-and-identity rule
					// as in removeAllForNode.
					if (conMap.isEmpty() && connectionsByJid.remove(conRec.getUserJid().getBareJID(), conMap)) {
						mapCount.decrementAndGet();
					}
				}
			}
		}
	}

	@Override
	public void usersConnected(ConnectionRecordExt... conRecs) {
		for (ConnectionRecordExt conRec : conRecs) {
			// Fast path without a lock: when no map is present, putIfAbsent decides the race. The
			// loser adopts the winner's map, and only the winner counts a new map.
			Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(conRec.getUserJid().getBareJID());
			if (conMap == null) {
				conMap = new LinkedHashMap<JID, ConnectionRecordExt>(2);
				Map<JID, ConnectionRecordExt> existingConMap = connectionsByJid.putIfAbsent(conRec.getUserJid().getBareJID(), conMap);
				if (existingConMap != null) {
					conMap = existingConMap;
				} else {
					mapCount.incrementAndGet();
				}
			}
			boolean replaced;
			synchronized (conMap) {
				// re-register the map in case it was dropped as empty meanwhile; if another map took
				// its place, the record goes to that one instead
				Map<JID, ConnectionRecordExt> registered = connectionsByJid.putIfAbsent(conRec.getUserJid().getBareJID(), conMap);
				// There are three cases. Null means this map had been dropped and is now back in
				// place. The same map means it was never dropped. Another map means this one was
				// dropped and replaced, so the record is not put here.
				replaced = registered != null && registered != conMap;
				if (!replaced && conMap.put(conRec.getConnectionId(), conRec) == null) {
					connectionCount.incrementAndGet();
				}
				// A re-inserted map is counted again, restoring the decrement made when it was
				// dropped as empty.
				if (registered == null) {
					mapCount.incrementAndGet();
				}
			}
			if (replaced) {
				// Retries with just this record, which then finds the replacing map. A further
				// retry happens only if that map is also dropped and replaced in the meantime.
				usersConnected(conRec);
			}
		}
	}

	public void userChangedConnId(BareJID userJid, JID oldId, JID newId) {
		Map<JID, ConnectionRecordExt> conMap = connectionsByJid.get(userJid);
		if (conMap != null) {
			synchronized (conMap) {
				// Rekeying happens under the map's lock. The record moves to the end of the
				// insertion order because it is removed and put again, and an unknown oldId
				// changes nothing.
				ConnectionRecordExt conRec = conMap.remove(oldId);
				if (conRec != null) {
					conRec.setConnectionId(newId);
					conMap.put(newId, conRec);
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
				if (size > 0) {
					// Returns null when the user has no map, which is the case after the last
					// disconnect because empty maps are dropped.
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
				result = new LinkedHashSet<ConnectionRecordExt>(conMap.values());
			}
		}
		return result;
	}

	public Object getInternalData() {
		// Returns the live outer map; inner maps reached through it are only consistent when read
		// under their own lock.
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
						// A bare JID without a resource collects the nodes of all the user's
						// connections, while a full JID keeps only records with exactly that JID.
						// For example, with user@x/a on node A and user@x/b on node B, querying
						// user@x/b gives [B] and querying user@x gives [A, B]. A full JID with no
						// match gives an empty list, not null.
						if ((userId.getResource() == null || rec.getUserJid().equals(userId))) {
							if (!result.contains(rec.getNode())) {
								result.add(rec.getNode());
							}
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
	
}    // CacheContenerV2
