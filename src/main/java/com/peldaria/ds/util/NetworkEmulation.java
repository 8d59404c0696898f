/*
 * Holds global bandwidth and latency settings. A host gets emulation unless it is excluded and
 * unless both settings are zero.
 */
package com.peldaria.ds.util;

import java.util.HashSet;

public class NetworkEmulation {
	public static int bytesPerMSec;
	public static int latency = 0;
	
	private static final HashSet<String> hostsExclusionList = new HashSet<String>();
	
	public static void excludeNetworkEmulation(String hostname) {
		hostsExclusionList.add(hostname);
	}
	
	public static void includeNetworkEmulation(String hostname) {
		hostsExclusionList.remove(hostname);
	}
	
	public static boolean needsNetworkEmulation(String hostname) {
		// Host names match exactly, so case differences count.
		return !hostsExclusionList.contains(hostname) && (bytesPerMSec > 0 || latency > 0);
	}

}
