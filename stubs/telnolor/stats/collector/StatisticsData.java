/*
 * Stand-in for the statistics collector library's report data: the figures of
 * one installation, printed as the report's XML.
 */
package telnolor.stats.collector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telnolor.xml.Element;
import telnolor.xmpp.BareJID;

public class StatisticsData {

	private static final String ADDITIONAL_DATA = "additionalData";
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
	private final Element vhosts = new Element("vhosts");

	public StatisticsData(BareJID hostname) {
		fields.put("hostname", hostname);
	}

	public void addVHosts(List<BareJID> vhostNames) {
		for (BareJID vhost : vhostNames) {
			vhosts.addChild(new Element("vhost", vhost.toString()));
		}
	}

	public void setUptime(long uptime) {
		fields.put("uptime", uptime);
	}

	public void setHeapUsed(long heapUsed) {
		fields.put("heapUsed", heapUsed);
	}

	public void setHeapMax(long heapMax) {
		fields.put("heapMax", heapMax);
	}

	public void setUsersOnline(long usersOnline) {
		fields.put("usersOnline", usersOnline);
	}

	public void setUsersActive(long usersActive) {
		fields.put("usersActive", usersActive);
	}

	public void setClusterNodesCount(int clusterNodesCount) {
		fields.put("clusterNodesCount", clusterNodesCount);
	}

	public void setMaxSessionsToday(long maxSessionsToday) {
		fields.put("maxSessionsToday", maxSessionsToday);
	}

	public void setMaxSessionsYesterday(long maxSessionsYesterday) {
		fields.put("maxSessionsYesterday", maxSessionsYesterday);
	}

	public String getAdditionalData() {
		return (String) fields.get(ADDITIONAL_DATA);
	}

	public void setAdditionalData(String additionalData) {
		fields.put(ADDITIONAL_DATA, additionalData);
	}

	/**
	 * @return the report: one child a field, the vhosts as a list; an unset field is left out.
	 */
	public Element toElement() {
		Element report = new Element("statistics");
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			if (field.getValue() != null) {
				report.addChild(new Element(field.getKey(), field.getValue().toString()));
			}
		}
		report.addChild(vhosts);
		return report;
	}
}
