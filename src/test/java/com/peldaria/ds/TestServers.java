package com.peldaria.ds;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Small servers on 127.0.0.1 for the tests, each connection on its own daemon thread.
 */
public class TestServers {
	public interface Handler {
		void handle(Socket s) throws Exception;
	}

	public static ServerSocket serve(Handler handler) throws Exception {
		return serve(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), handler);
	}

	public static ServerSocket serve(ServerSocket server, Handler handler) {
		// The accept loop runs until accept throws, for example once the server socket is closed.
		// The exception then ends the daemon quietly.
		daemon(x -> {
			while (true) {
				Socket s = server.accept();
				// Each connection gets its own thread, so a blocked handler does not stall accept.
				// The socket is closed whatever the handler does.
				daemon(y -> {
					try {
						handler.handle(s);
					} finally {
						s.close();
					}
				});
			}
		});
		return server;
	}

	public static Thread daemon(Handler task) {
		Thread t = new Thread(() -> {
			try {
				// The task receives null, so handlers run this way must not use their socket
				// argument. Exceptions are swallowed and the thread just ends.
				task.handle(null);
			} catch (Exception e) {
			}
		});
		// Daemon threads do not keep the JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void pipe(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[4096];
		// The loop stops at -1 (end of stream) or on a zero-length read. Flushing each chunk lets
		// the far side see data at once.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			out.flush();
		}
	}

	public static final Handler ECHO = s -> pipe(s.getInputStream(), s.getOutputStream());

	/** A CONNECT proxy: opens the host:port it is asked for, answers 200 and joins the two. */
	public static final Handler CONNECT = s -> {
		// Takes host and port from the request line. For example, "CONNECT a.test:443 HTTP/1.1"
		// gives a.test and 443.
		String[] target = readHead(s.getInputStream()).split(" ")[1].split(":");
		Socket t = new Socket(target[0], Integer.parseInt(target[1]));
		s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
		// One thread copies target to client, and this thread copies client to target.
		daemon(x -> pipe(t.getInputStream(), s.getOutputStream()));
		pipe(s.getInputStream(), t.getOutputStream());
	};

	/** Answers every request with the given bytes. */
	public static Handler respond(String response) {
		return s -> {
			readHead(s.getInputStream());
			s.getOutputStream().write(response.getBytes("UTF-8"));
			s.getOutputStream().flush();
		};
	}

	/** Reads up to and including the blank line that ends a head. */
	public static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		// The end check comes before each read, so no byte past the blank line is consumed.
		// Dropping \r lets both CRLF and LF heads end. At end of stream, whatever was read is
		// returned.
		while (!head.toString().replace("\r", "").endsWith("\n\n") && (c = in.read()) != -1)
			head.write(c);
		return head.toString();
	}

	/** Writes text and reads the same number of bytes back. */
	public static String roundTrip(Socket s, String text) throws Exception {
		s.getOutputStream().write(text.getBytes());
		s.getOutputStream().flush();
		// Sizing by text.length assumes one byte per character, as with ASCII text.
		byte[] back = new byte[text.length()];
		for (int n = 0; n < back.length;)
			n += s.getInputStream().read(back, n, back.length - n);
		return new String(back);
	}

	/** Waits up to five seconds for the stream to hold the text. */
	public static void await(ByteArrayOutputStream out, String text) throws Exception {
		// 100 tries of 50 ms give the five seconds.
		for (int i = 0; i < 100 && !out.toString("UTF-8").contains(text); i++)
			Thread.sleep(50);
		// If the text never arrives, the message shows what did.
		assertTrue(out.toString("UTF-8").contains(text), out.toString("UTF-8"));
	}

	/** A TLS context whose key and trust are the self-signed test.p12. */
	public static SSLContext ssl() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(TestServers.class.getResourceAsStream("/test.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}
}
