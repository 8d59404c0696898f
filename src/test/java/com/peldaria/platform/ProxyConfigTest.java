/*
 * Checks ProxyConfig's explicit proxies: HTTP and HTTPS URLs each use their own port, excluded
 * hosts get no proxy, and the port-only constructor points at localhost.
 */
package com.peldaria.platform;

import static org.junit.jupiter.api.Assertions.*;

import com.peldaria.ds.util.Pair;

import java.net.URL;

import org.junit.jupiter.api.Test;

class ProxyConfigTest {

	/**
	 * Formats the chosen proxy as host:port, or null when getProxyFor returns none, so tests can
	 * compare plain strings.
	 */
	static String proxy(ProxyConfig pc, String url) throws Exception {
		Pair<String, Integer> p = pc.getProxyFor(new URL(url));
		return p == null ? null : p.first + ":" + p.second;
	}

	@Test
	void explicitProxiesSkipExcludedHosts() throws Exception {
		ProxyConfig pc = new ProxyConfig("proxy.test", 8080, 8443, "user", "pw");
		pc.execludeHostnames.add("intranet.test");
		assertTrue(pc.proxySet());
		assertEquals("proxy.test:8080", proxy(pc, "http://a.test/"));
		assertEquals("proxy.test:8443", proxy(pc, "https://a.test/"));
		assertNull(proxy(pc, "https://intranet.test/"));
		// With the HTTPS port set to 0, https URLs get no proxy.
		assertNull(proxy(new ProxyConfig("proxy.test", 8080, 0, "", ""), "https://a.test/"));
		assertEquals("localhost:3128", proxy(new ProxyConfig(3128), "https://a.test/"));
		assertFalse(new ProxyConfig().proxySet());
	}
}
