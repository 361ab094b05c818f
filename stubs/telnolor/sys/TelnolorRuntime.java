/*
 * Stand-in for the XMPP server's runtime figures: heap and uptime of the
 * running JVM.
 */
package telnolor.sys;

import java.lang.management.ManagementFactory;

public class TelnolorRuntime {

	private static final TelnolorRuntime runtime = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return runtime;
	}

	public long getHeapMemMax() {
		return Runtime.getRuntime().maxMemory();
	}

	public long getHeapMemUsed() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	/**
	 * @return milliseconds since the JVM started.
	 */
	public long getUptime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}
}
