/*
 * Tests proxy auto-config (PAC) handling. Scripts are loaded from a file URI, a plain HTTP server
 * and an HTTPS server. They are then run for each request URL to pick a proxy. The assertions
 * expect the first listed proxy that accepts a connection to be chosen, passing over refused or
 * silent ones. Clearing the configuration URL brings back the explicit proxy. The default
 * SSLContext and TimeZone are process-wide, so the tests that change them restore them in finally
 * blocks.
 */
package com.peldaria.platform;

import static com.peldaria.ds.TestServers.*;
import static com.peldaria.platform.ProxyConfigTest.proxy;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacTest {

	@Test
	void proxyIsLookedUpFromPacFileOrServer(@TempDir Path dir) throws Exception {
		// Binding and then closing leaves a port with no listener, so connections to it are
		// refused. The script lists it first to force a fallback.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		closed.close();
		int open = serve(ECHO).getLocalPort();
		String pac = "function FindProxyForURL(url, host) {\n if (dnsDomainIs(host, '.internal.test')) return 'DIRECT';\n"
				+ " return 'PROXY 127.0.0.1:" + closed.getLocalPort() + "; PROXY 127.0.0.1:" + open + "; DIRECT';\n}\n";
		File file = dir.resolve("proxy.pac").toFile();
		Files.write(file.toPath(), pac.getBytes());
		// Content-Length takes pac.length(), which equals the byte count only because the script
		// is ASCII.
		Handler pacServer = respond("HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig\r\nContent-Length: "
				+ pac.length() + "\r\n\r\n" + pac);
		int server = serve(pacServer).getLocalPort();
		SSLContext ctx = ssl();
		// The same handler serves over TLS. The HTTPS URL is read only while ctx is the default
		// SSLContext.
		int tls = serve(ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), pacServer).getLocalPort();
		SSLContext saved = SSLContext.getDefault();

		// Each source is tried in turn. All three must return identical script text and the same
		// proxy choices.
		for (String at : new String[] { file.toURI().toString(), "http://127.0.0.1:" + server + "/proxy.pac", "https://127.0.0.1:" + tls + "/proxy.pac" }) {
			SSLContext.setDefault(ctx);
			ProxyConfig pc = new ProxyConfig("explicit.test", 8080, 8080, "", "");
			try {
				assertEquals(pac, PacUtils.readUrlContent(at));
				pc.setConfigurationURL(at);
			} finally {
				SSLContext.setDefault(saved);
			}
			assertEquals(at, pc.getConfigurationURL());
			// The refused port comes first in the list, so the echo server's port is expected and
			// DIRECT is not reached.
			assertEquals("127.0.0.1:" + open, proxy(pc, "http://www.example.test/"));
			// The script's DIRECT comes back as null, the same as no proxy.
			assertNull(proxy(pc, "https://a.internal.test/"));
			pc.setConfigurationURL(null);
			assertNull(pc.getConfigurationURL());
			// With no PAC URL the constructor's explicit proxy applies, even to hosts the script
			// sent DIRECT.
			assertEquals("explicit.test:8080", proxy(pc, "https://a.internal.test/"));
		}
	}

	@Test
	void proxyThatNeverAnswersIsPassedOver(@TempDir Path dir) throws Exception {
		// a listener whose backlog is full takes no more connections and refuses none
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Connections are made until one times out, which shows the backlog is full. The earlier
		// sockets stay open so the queue stays full.
		for (boolean queued = true; queued;) {
			Socket s = new Socket();
			try {
				s.connect(silent.getLocalSocketAddress(), 300);
			} catch (SocketTimeoutException e) {
				queued = false;
			}
		}
		int open = serve(ECHO).getLocalPort();
		File file = dir.resolve("proxy.pac").toFile();
		Files.write(file.toPath(), ("function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:" + silent.getLocalPort()
				+ "; PROXY 127.0.0.1:" + open + "'; }").getBytes());
		ProxyConfig pc = new ProxyConfig();
		pc.setConfigurationURL(file.toURI().toString());
		// The preemptive 20-second limit fails the test if the lookup hangs on the silent proxy
		// instead of moving on.
		assertEquals("127.0.0.1:" + open, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> proxy(pc, "http://a.test/")));
		silent.close();
	}

	/**
	 * Runs the script's FindProxyForURL for the parsed URL and returns its raw string result.
	 */
	static String find(PacUtils pac, String url) throws Exception {
		return pac.findProxyForURL(new URL(url));
	}

	@Test
	void helpersWorkInsideScripts() throws Exception {
		PacUtils pac = new PacUtils("function FindProxyForURL(url, host) { return [isPlainHostName(host), dnsDomainIs(host, '.b.test'),"
				+ " localHostOrDomainIs('www', 'www.b.test'), localHostOrDomainIs('www.c.test', 'www.b.test'), isResolvable('localhost'),"
				+ " isResolvable('nothing.invalid'), isInNet('10.1.2.3', '10.1.0.0', '255.255.0.0'), isInNet('10.2.0.1', '10.1.0.0', '255.255.0.0'),"
				+ " isInNet('10.0.0.5', '10.0.0.5', '255.255.255.255'), isInNet('10.1.0.0', '10.1.0.0', '255.255.0.0'),"
				+ " isInNet('localhost', '127.0.0.0', '255.0.0.0'), isInNet('nothing.invalid', '127.0.0.0', '255.0.0.0'),"
				+ " dnsResolve('localhost'), typeof myIpAddress(), dnsDomainLevels(host)].join(); }");
		assertEquals("false,true,true,false,true,false,true,false,true,true,true,false,127.0.0.1,string,2", find(pac, "http://a.b.test/x"));
		// For the dotless host intranet, isPlainHostName is true and dnsDomainIs is false. Only
		// these first two results are compared.
		assertEquals("true,false", find(pac, "http://intranet/").substring(0, 10));

		// Replaces the script on the same instance. shExpMatch('a.com.net', '*.com') being false
		// shows the pattern must match the whole string.
		pac.setPacFile("function FindProxyForURL(url, host) { return [shExpMatch(host, '*.b.test'), shExpMatch(host, 'a.*.test'),"
				+ " shExpMatch(host, '*b*'), shExpMatch(host, '*'), shExpMatch('a.com.net', '*.com'), shExpMatch('awww.x', 'www.*'),"
				+ " shExpMatch(host, 'b.test')].join(); }");
		assertEquals("true,true,true,true,false,false,false", find(pac, "http://a.b.test/"));

		// A script with a syntax error must fail to load, with a message that names proxy.pac.
		Exception e = assertThrows(Exception.class, () -> new PacUtils("function FindProxyForURL( {"));
		assertTrue(e.getMessage().contains("proxy.pac"), e.getMessage());
		// Parameter names other than url and host work as well.
		assertEquals("true", find(new PacUtils("function FindProxyForURL(u, h) { return isPlainHostName(h); }"), "http://x/"));
	}

	@Test
	void weekdayRangeTakesLocalOrGmtDay() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		String[] days = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// twelve hours away from GMT, on the other side of midnight, so the local day is never GMT's
		TimeZone.setDefault(TimeZone.getTimeZone(gmt.get(Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Etc/GMT-12"));
		try {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes days.
			int g = gmt.get(Calendar.DAY_OF_WEEK) - 1;
			int l = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
			assertNotEquals(g, l);
			// (l+6)%7 to (l+1)%7 runs from yesterday to tomorrow and wraps across the week, so it
			// contains l; for l=6 (SAT) it is FRI to SUN. (l+1) to (l+5) leaves out l.
			PacUtils pac = new PacUtils("function FindProxyForURL(url, host) { return [weekdayRange('" + days[l] + "'),"
					+ " weekdayRange('" + days[g] + "'), weekdayRange('" + days[g] + "', 'GMT'), weekdayRange('" + days[l] + "', 'GMT'),"
					+ " weekdayRange('" + days[(l + 6) % 7] + "', '" + days[(l + 1) % 7] + "'), weekdayRange('" + days[(l + 1) % 7] + "', '"
					+ days[(l + 5) % 7] + "'), weekdayRange('" + days[g] + "', '" + days[g] + "', 'GMT')].join(); }");
			// Without 'GMT' the local day counts; with it, GMT's day counts.
			assertEquals("true,false,true,false,true,false,true", find(pac, "http://a.test/"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
