/*
 * Stand-in for the XMPP server's statistics component, stats: the figures the
 * host puts in, together with those that sess-man's strategy reports.
 */
package telnolor.stats;

import telnolor.cluster.SessionManagerClustered;
import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.conf.Configurable;
import telnolor.server.XMPPServer;

public class StatisticsCollector implements Configurable {

	private final StatisticsList hostStats = new StatisticsList();

	public synchronized void add(String comp, String name, Object value) {
		hostStats.add(comp, name, value);
	}

	/**
	 * @return a new list gathered at this call.
	 */
	public synchronized StatisticsList getAllStats() {
		StatisticsList list = new StatisticsList();
		list.addAll(hostStats);
		Object sess = XMPPServer.getConfigurator().getComponent("sess-man");
		if (sess instanceof SessionManagerClustered) {
			ClusteringStrategyIfc<?> strategy = ((SessionManagerClustered) sess).getStrategy();
			if (strategy != null) {
				strategy.getStatistics("sess-man", list);
			}
		}
		return list;
	}
}
