/*
 * Reads raw HTTP responses through HttpStreamHandler and HeaderExtractor, then checks the parsed
 * status, body, type and caching flag, and what streamOut writes on. The cases cover chunked and
 * gzip bodies, back-to-back messages on one stream, a body ended by the connection closing, and
 * the canned responses.
 */
package com.peldaria.ds.config;

import static org.junit.jupiter.api.Assertions.*;

import com.peldaria.ds.util.GZipUtils;
import com.peldaria.ds.util.HeaderExtractor;
import com.peldaria.ds.util.HttpStreamHandler;
import com.peldaria.ds.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ResponseTest {

	static HttpResponse read(byte[] raw) throws Exception {
		// The second argument is recorded as the response time; HarTest expects 7 back after a HAR
		// round trip.
		return HeaderExtractor.getResponse(HttpStreamHandler.getHTTPData(new ByteArrayInputStream(raw)), 7);
	}

	static String sendOn(HttpResponse response) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.streamOut(out);
		return out.toString("UTF-8");
	}

	@Test
	void chunkedHtmlIsJoinedAndSentOnWithReplacements() throws Exception {
		HttpResponse r = read(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n"
				+ "Content-Security-Policy: default-src 'self'\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "6\r\n<html>\r\na\r\nhello</htm\r\n2\r\nl>\r\n0\r\n\r\n").getBytes());
		assertEquals(200, r.status);
		assertEquals(ResponseType.Html, r.getResponseType());
		// Setting html and a replace list makes streamOut apply the hello-to-bye swap to the body.
		r.html = true;
		r.replaceList = new ArrayList<>();
		r.replaceList.add(new Pair<>("hello", "bye"));
		// Chunks of 6, 0xa (ten) and 2 bytes join into <html>hello</html>. After the swap, the
		// 16-byte body goes out with Content-Length instead of chunked, and without the
		// Content-Security-Policy header.
		assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: 16\r\n\r\n<html>bye</html>", sendOn(r));
	}

	@Test
	void gzipBodyIsDecodedAndCachingFollowsTheHeaders() throws Exception {
		byte[] gz = GZipUtils.zip("{\"a\":1}".getBytes());
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Encoding: gzip\r\nContent-Length: " + gz.length + "\r\n\r\n").getBytes());
		raw.write(gz);
		HttpResponse r = read(raw.toByteArray());
		assertEquals("{\"a\":1}", r.getDataString());
		assertEquals(ResponseType.JSON, r.getResponseType());
		assertTrue(r.canBeCached());
		r.addHeader("Pragma", "no-cache");
		assertFalse(r.canBeCached());
		r.addHeader("Cache-Control", "max-age=60");
		assertTrue(r.canBeCached());
		// getDataString decodes the body, yet the response is sent on still gzipped with its
		// original length.
		assertTrue(sendOn(r).endsWith("Content-Length: " + gz.length + "\r\n\r\n" + new String(gz, "UTF-8")));
	}

	@Test
	void backToBackResponsesAreReadOneAtATimeWithTheirHeaderBytes() throws Exception {
		// The header holds a two-byte UTF-8 character, so the first message ends right after "ab"
		// only if the data is counted in bytes.
		byte[] first = "HTTP/1.1 200 OK\r\nX-Name: J\u00f6rg\r\nContent-Length: 2\r\n\r\nab".getBytes("UTF-8");
		String second = "HTTP/1.1 204 No Content\r\n\r\n";
		ByteArrayInputStream in = new ByteArrayInputStream((new String(first, "UTF-8") + second).getBytes("UTF-8"));
		assertArrayEquals(first, HttpStreamHandler.getHTTPData(in));
		// The 204 has no length and no body, so reading stops at its blank line.
		assertEquals(second, new String(HttpStreamHandler.getHTTPData(in), "UTF-8"));
	}

	@Test
	void closedResponseWithoutLengthIsReadToTheEnd() throws Exception {
		HttpResponse r = read("HTTP/1.0 200 OK\r\nConnection: close\r\nContent-Type: image/png\r\n\r\nall of it".getBytes());
		assertEquals("all of it", r.getDataString());
		assertEquals(ResponseType.Img, r.getResponseType());
		// close() reports true for a response that carries Connection: close.
		assertTrue(r.close());
	}

	@Test
	void cannedResponses() throws Exception {
		HttpRequest connect = HttpResponses.connect("a.test:8443");
		assertTrue(connect.isConnect);
		assertEquals("https://a.test:8443", connect.url());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The close response writes nothing and returns true, and reading an empty array also
		// yields a close response.
		assertTrue(HttpResponses.close().streamOut(out));
		assertEquals(0, out.size());
		assertTrue(read(new byte[0]) instanceof HttpCloseResponse);
		HttpResponse notFound = HttpResponses.notFound();
		assertEquals(ResponseType.NotFound, notFound.getResponseType());
		assertTrue(notFound.getDataString().contains("<title>404 Not Found</title>"));
		assertTrue(HttpResponses.notFoundHistory().getDataString().contains("not in the recorded history"));
	}
}
