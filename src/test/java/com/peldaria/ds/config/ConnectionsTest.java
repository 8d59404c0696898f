/*
 * Drives the socket managers and the tunnel against loopback servers from TestServers. It covers
 * pooled plain HTTP sockets, TLS sockets reached directly or through a CONNECT proxy, and a tunnel
 * joining a client stream to a server directly or via an upstream proxy. It also covers the
 * local-address lookup fed by a canned HTTP answer. Every server runs on daemon threads, so open
 * connections do not hold the JVM.
 */
package com.peldaria.ds.config;

import static com.peldaria.ds.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import com.peldaria.ds.util.IPUtils;
import com.peldaria.platform.ProxyConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class ConnectionsTest {

	/**
	 * One address and port serve as both the HTTP and the HTTPS proxy, and the last two arguments
	 * are left empty.
	 */
	static ProxyConfig proxyAt(int port) {
		return new ProxyConfig("127.0.0.1", port, port, "", "");
	}

	@Test
	void pooledSocketsAreReusedDirectOrGoToTheProxy() throws Exception {
		int port = serve(ECHO).getLocalPort();
		URL url = new URL("http://127.0.0.1:" + port + "/");
		// A null configuration means connections go direct, with no proxy.
		HttpSocketManager direct = new HttpSocketManager(null);
		assertFalse(direct.usesProxy(url));
		Socket s = direct.getSocket(url);
		// While s is checked out, a second request gets a new socket. After returnSocket the pool
		// holds one socket and hands that same one back.
		assertNotSame(s, direct.getSocket(url));
		direct.returnSocket(url, s);
		assertEquals(1, direct.getNumberOfSockets("127.0.0.1", port));
		assertSame(s, direct.getSocket(url));
		assertEquals("ping", roundTrip(s, "ping"));
		direct.returnSocket(url, s);
		// close has to close the pooled sockets, including the one returned just before.
		direct.close();
		assertTrue(s.isClosed());

		HttpSocketManager viaProxy = new HttpSocketManager(proxyAt(port));
		URL origin = new URL("http://origin.invalid/");
		assertTrue(viaProxy.usesProxy(origin));
		// With a proxy the socket connects to the proxy port, so origin.invalid never needs to
		// resolve.
		assertEquals(port, viaProxy.getSocket(origin).getPort());
		viaProxy.close();
	}

	@Test
	void httpsSocketDirectOrThroughConnectProxy() throws Exception {
		SSLContext ctx = ssl();
		ServerSocket tls = serve(ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), ECHO);
		URL url = new URL("https://127.0.0.1:" + tls.getLocalPort() + "/");
		// Runs once direct and once through the CONNECT handler, which opens the TLS echo server
		// on the manager's behalf.
		for (ProxyConfig pc : new ProxyConfig[] { null, proxyAt(serve(CONNECT).getLocalPort()) }) {
			HttpsSocketManager m = new HttpsSocketManager(pc, ctx.getSocketFactory());
			assertEquals(pc != null, m.usesProxy(url));
			Socket s = m.getSocket(url);
			// The HTTPS manager keeps one socket: a second get returns it again, and releaseSocket
			// closes it.
			assertSame(s, m.getSocket(url));
			// Through the proxy the socket's peer port is the proxy's, because the TLS traffic
			// rides inside the CONNECT tunnel.
			assertEquals(pc == null ? tls.getLocalPort() : pc.httpsProxy.second, s.getPort());
			assertEquals("secret", roundTrip(s, "secret"));
			m.releaseSocket();
			assertTrue(s.isClosed());
		}
	}

	@Test
	void tunnelJoinsClientAndServerDirectOrThroughProxy() throws Exception {
		int echo = serve(ECHO).getLocalPort();
		// signs off once the client's end reaches it
		Handler echoThenSign = s -> {
			ECHO.handle(s);
			s.getOutputStream().write('!');
		};
		int signing = serve(echoThenSign).getLocalPort();
		// only the upstream proxy, which answers the CONNECT and then echoes, reaches origin.invalid
		ProxyConfig upstream = proxyAt(serve(s -> {
			readHead(s.getInputStream());
			s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			echoThenSign.handle(s);
		}).getLocalPort());
		for (ProxyConfig pc : new ProxyConfig[] { null, upstream }) {
			ByteArrayOutputStream clientOut = new ByteArrayOutputStream();
			// The client input is a fixed "hello". When it ends, the server sees end of stream and
			// writes '!', so the expected output shows that bytes went both ways and that the
			// client's end was passed on.
			new HttpTunnel(false, new ByteArrayInputStream("hello".getBytes()), clientOut, pc)
					.stream(HttpResponses.connect(pc == null ? "127.0.0.1:" + signing : "origin.invalid:443"));
			// The tunnel answers the client with a 200 OK head before it forwards anything.
			await(clientOut, "HTTP/1.1 200 OK\r\n\r\nhello!");
		}

		ByteArrayOutputStream clientOut = new ByteArrayOutputStream();
		Socket server = new Socket("127.0.0.1", echo);
		PipedOutputStream client = new PipedOutputStream();
		PipedInputStream clientIn = new PipedInputStream(client);
		// stream is given an open socket instead of a CONNECT request, and it runs on a daemon so
		// the test can feed the piped input meanwhile.
		Thread t = daemon(x -> new HttpTunnel(false, clientIn, clientOut, null).stream(server));
		client.write("again".getBytes());
		await(clientOut, "again");
		// Closing the pipe ends the client's input. The tunnel must then close the server socket,
		// and join waits up to five seconds for that.
		client.close();
		t.join(5000);
		assertTrue(server.isClosed());
	}

	@Test
	void tunnelToUnknownHostClosesTheClient() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket accepted = server.accept();
		// For a host that cannot be resolved, the client still gets the 200 head, and the accepted
		// socket is closed afterwards.
		new HttpTunnel(false, accepted.getInputStream(), accepted.getOutputStream(), null)
				.stream(HttpResponses.connect("no-such-host.invalid:443"));
		assertTrue(accepted.isClosed());
		assertEquals("HTTP/1.1 200 OK", readHead(client.getInputStream()).trim());
		client.close();
		server.close();
	}

	@Test
	void localAddressesComeFromTheEchoServiceThroughTheManager() throws Exception {
		// The server answers any request with a nine-byte body reading 127.0.0.1. The manager
		// reaches it as its proxy, so IPUtils takes that as the sole local address.
		int port = serve(respond("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n127.0.0.1")).getLocalPort();
		IPUtils.createInstance(new HttpSocketManager(proxyAt(port)));
		assertArrayEquals(new InetAddress[] { InetAddress.getByName("127.0.0.1") }, IPUtils.localIPs);
		// The mixed-case LocalHost counts as the same DNS, while an unknown name does not.
		assertTrue(IPUtils.sameDNS("LocalHost"));
		assertFalse(IPUtils.sameDNS("workstation.invalid"));

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so the printout can be
		// counted without reaching other tests.
		System.setOut(new PrintStream(printed));
		try {
			IPUtils.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals(4, printed.toString().split("\n").length);
	}
}
