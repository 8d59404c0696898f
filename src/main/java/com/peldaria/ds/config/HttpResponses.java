/*
 * Factory for canned messages: 404 responses whose bodies are read from classpath HTML, a CONNECT
 * request used to tunnel through an upstream proxy, a close marker response, and the fixed bytes
 * that answer a client's CONNECT.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.StreamUtils;

public class HttpResponses {

	private static final byte[] fileDoesNotExists = "File doesn't exist.\n".getBytes();

	/**
	 * If the resource is missing or unreadable, the body falls back to a short plain sentence,
	 * while Content-Type stays text/html.
	 */
	public static HttpResponse notFound() {
		HttpResponse notFound = new HttpResponse("HTTP/1.1 404 Not Found",10);
		notFound.headers = new HeaderElements();
		notFound.addHeader("Content-Encoding", "identity");
		notFound.addHeader("Content-Type", "text/html");
		try {
			notFound.data = StreamUtils.readStream(HttpResponses.class.getResourceAsStream("/com/peldaria/ds/config/NotFound.html")).getBytes();
		}catch(Exception e) {
			notFound.data = fileDoesNotExists;
		}
		return notFound ;
	}

	public static HttpResponse notFoundHistory() {
		HttpResponse notFound = new HttpResponse("HTTP/1.1 404 Not Found",10);
		notFound.headers = new HeaderElements();
		notFound.addHeader("Content-Encoding", "identity");
		notFound.addHeader("Content-Type", "text/html");
		try {
			notFound.data = StreamUtils.readStream(HttpResponses.class.getResourceAsStream("/com/peldaria/ds/config/NotFoundHistory.html")).getBytes();
		}catch(Exception e) {
			notFound.data = fileDoesNotExists;
		}
		return notFound ;
	}
	/**
	 * Produces "CONNECT host:port HTTP/1.1" with a matching Host header. HttpTunnel and
	 * HttpsSocketManager write it to a proxy.
	 */
	public static HttpRequest connect(String serverHost) {
		HttpRequest connect = new HttpRequest("CONNECT "+serverHost+" HTTP/1.1",serverHost,false);
		connect.headers = new HeaderElements();
		connect.headers.addHeader("Host", serverHost);
		return connect ;
	}
	public static HttpResponse close() {
		return new HttpCloseResponse();
	}
	
	/**
	 * A status line followed by a blank line, with no headers. HttpTunnel sends it to the client
	 * before relaying.
	 */
	public final static byte[] httpsResponse = "HTTP/1.1 200 OK\r\n\r\n".getBytes();
	
	public final static int defaulEntryTime = 20;

}
