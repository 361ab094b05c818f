/*
 * Checks the report LicenceCheckerUpdater.updateData builds from the TestHost components: host
 * name, sess-man's connection and session figures, cluster node count, the components' classes and
 * every vhost.
 */
package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import telnolor.TestHost;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;

public class LicenceCheckerUpdaterTest {

	@Test
	public void updateDataFillsReportFromHost() {
		TestHost.sessMan.setStrategy(new OnlineUsersCachingStrategy());
		TestHost.stats.add("sess-man", "Open user connections", "12");
		TestHost.stats.add("sess-man", "Active user connections", "7");
		TestHost.stats.add("sess-man", "Maximum user sessions today", "15");
		TestHost.stats.add("sess-man", "Maximum user sessions yesterday", "20");
		LicenceCheckerUpdater.init();

		String report = LicenceCheckerUpdater.updateData().toElement().toString();

		assertTrue(report, report.startsWith("<statistics><hostname>example.com</hostname><uptime>"));
		assertTrue(report, report.contains("<usersOnline>12</usersOnline><usersActive>7</usersActive>"
				+ "<clusterNodesCount>1</clusterNodesCount><maxSessionsToday>15</maxSessionsToday>"
				+ "<maxSessionsYesterday>20</maxSessionsYesterday>"));
		// The expected class order follows the message-router lists that TestHost sets:
		// msg-receivers first, then the registrators.
		assertTrue(report, report.contains("<additionalData>&lt;components&gt;"
				+ "&lt;component&gt;telnolor.cluster.SessionManagerClustered&lt;/component&gt;"
				+ "&lt;component&gt;telnolor.vhosts.VHostManager&lt;/component&gt;"
				+ "&lt;component&gt;telnolor.stats.StatisticsCollector&lt;/component&gt;"
				+ "&lt;/components&gt;</additionalData>"));
		// Either vhost order is accepted, so the test does not depend on the order vhost-man lists
		// them in.
		assertTrue(report, report.endsWith("<vhost>example.com</vhost><vhost>disabled.example.com</vhost></vhosts></statistics>")
				|| report.endsWith("<vhost>disabled.example.com</vhost><vhost>example.com</vhost></vhosts></statistics>"));

		// A figure that is not a number stops the report there.
		TestHost.stats.add("sess-man", "Active user connections", "seven");
		try {
			assertEquals(-1, LicenceCheckerUpdater.updateData().toElement().toString().indexOf("usersActive"));
		} finally {
			// The figure is restored in finally because TestHost.stats is shared with other tests.
			TestHost.stats.add("sess-man", "Active user connections", "7");
		}
	}
}
