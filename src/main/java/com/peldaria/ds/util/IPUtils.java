/*
 * Decides whether a host name refers to this machine. The static block caches the output of the
 * hostname command, and a background thread fills in the local and loopback addresses.
 * createInstance asks an external echo service for the public address and stores it in localIPs.
 * sameDNS first checks fixed names, then compares every resolved address against these three
 * sources, so it can match more once the thread has finished and createInstance has succeeded.
 */
package com.peldaria.ds.util;

import com.peldaria.ds.config.HttpResponse;
import com.peldaria.ds.config.SocketManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

public class IPUtils {
	
	public static InetAddress localIPs[] = new InetAddress[0];
	
	private static InetAddress local;
	private static InetAddress loopback;
	private static String hostname;

	static {
		try {
			// The command's trailing newline is trimmed here; if the command fails, hostname stays
			// null and the host.equals(hostname) test in sameDNS simply never matches.
			hostname = execReadToString("hostname").toLowerCase().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Class setup does not wait for this lookup; until the thread finishes, local and loopback
		// are null and cannot match any address.
		new Thread() {
			@Override
			public void run() {
				try {
					local = InetAddress.getLocalHost();
					loopback = InetAddress.getLoopbackAddress();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				loopback = InetAddress.getLoopbackAddress();
			}
		}.start();
	}
	
	public static void createInstance(SocketManager socketManager) {
		// A failed attempt leaves the array empty, so a later call tries again; after one success
		// no further requests are made.
		if (localIPs.length == 0) {
			try (Socket s = socketManager.getSocket(new URL("http://www.ipecho.net"))) {
				// A reply slower than ten seconds raises an exception, which is printed, and
				// localIPs is left unchanged.
				s.setSoTimeout(10000);
				PrintWriter pw = new PrintWriter(s.getOutputStream());
				pw.println("GET http://www.ipecho.net/plain HTTP/1.1");
				pw.println("Host: ipecho.net");
				pw.println("Connection: Close");
				pw.println("");
				pw.flush();
				byte[] data = HttpStreamHandler.getHTTPData(s.getInputStream());
				HttpResponse response = HeaderExtractor.getResponse(data, 0);
				// The response body is the address text, parsed into addresses here.
				localIPs = InetAddress.getAllByName(response.toStringContent());

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private static String execReadToString(String execCommand) throws IOException {
		// The "\\A" delimiter makes next() return all of the output as one token; no output yields
		// "".
		try (Scanner s = new Scanner(Runtime.getRuntime().exec(execCommand).getInputStream()).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
	
	public static boolean sameDNS(String host) {
		host = host.toLowerCase();
		
		// These names match without any DNS lookup; a null host fails earlier, at toLowerCase.
		if (host.equals("10.0.0.1") || host.equals("localhost") ||
				host.equals("127.0.0.1") || host.equals(hostname))
			return true;
		
		try {
			// Any resolution failure is swallowed and ends in false.
			for (InetAddress a: InetAddress.getAllByName(host)) {
				if (a.equals(local))
					return true;
				if (a.equals(loopback))
					return true;
				for (InetAddress localIP: localIPs)
					if (a.equals(localIP))
						return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	public static void main(String args[]) {
		System.out.println(sameDNS("10.0.0.1"));
		System.out.println(sameDNS("127.0.0.1"));
		System.out.println(sameDNS("localhost"));
		System.out.println(sameDNS("workstation.example"));
	}
}
