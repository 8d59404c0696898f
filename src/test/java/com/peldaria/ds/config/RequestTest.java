package com.peldaria.ds.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.peldaria.ds.config.HttpRequest.PostData;
import com.peldaria.ds.util.HeaderExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class RequestTest {

	static HttpRequest parse(String head, String body) throws Exception {
		String raw = head + "Content-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body;
		return HeaderExtractor.getHttpRequest(new ByteArrayInputStream(raw.getBytes("UTF-8")), false);
	}

	static String forward(HttpRequest request, boolean useProxy) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.streamOut(out, useProxy);
		return out.toString("UTF-8");
	}

	static String body(String message) {
		return message.substring(message.indexOf("\r\n\r\n") + 4);
	}

	@Test
	void formRequestIsParsedAndForwarded() throws Exception {
		HttpRequest r = parse("POST http://shop.test:8080/buy?x=1 HTTP/1.1\r\nHost: shop.test:8080\r\n"
				+ "Cookie: a=1; _ds_session=abc; b=2\r\nds3api: true\r\nProxy-Connection: keep-alive\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\n", "name=J%C3%B6rg&x=1+2");
		assertEquals("http://shop.test:8080/buy?x=1", r.url());
		assertEquals("shop.test", r.host);
		assertEquals(8080, r.port);
		assertEquals("abc", r.headers.session);
		assertTrue(r.headers.apiAction);
		assertEquals("J\u00f6rg", r.formData.getHeader("name"));
		assertEquals("1 2", r.formData.getHeader("x"));
		assertEquals("POST /buy?x=1 HTTP/1.1\r\nHost: shop.test:8080\r\nCookie: a=1; b=2;\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 20\r\n\r\nname=J%C3%B6rg&x=1+2",
				forward(r, false));
		assertTrue(forward(r, true).startsWith("POST http://shop.test:8080/buy?x=1 HTTP/1.1\r\n"));
	}

	static final String multipart = "--XYZ\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\nhello\r\n"
			+ "--XYZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"b.bin\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\n\u0001\u0002\r\n--XYZ--\r\n";

	@Test
	void multipartRequestIsSplitIntoPartsAndForwardedWhole() throws Exception {
		HttpRequest r = parse("POST /up HTTP/1.1\r\nHost: a.test\r\nContent-Type: multipart/form-data; boundary=\"XYZ\"\r\n", multipart);
		assertEquals(2, r.multipartElements.size());
		assertFalse(r.multipartElements.get(0).binary);
		assertEquals("hello", r.multipartElements.get(0).content);
		assertArrayEquals(new byte[] { 1, 2 }, r.getMultipartBinary());
		String out = forward(r, false);
		assertEquals(multipart, body(out));
		assertTrue(out.contains("Content-Length: " + multipart.length() + "\r\n"));
	}

	@Test
	void otherBodiesAreKeptByType() throws Exception {
		String[][] cases = { { "application/json", "JSON" }, { "text/plain; charset=UTF-8", "TextPlain" },
				{ "image/png", "Binary" }, { null, "Form" } };
		for (String[] c : cases) {
			String type = c[0] == null ? "" : "Content-Type: " + c[0] + "\r\n";
			HttpRequest r = parse("PUT /x HTTP/1.1\r\nHost: a.test\r\n" + type, "{\"k\":1}");
			assertEquals(PostData.valueOf(c[1]), r.postDataType);
			assertEquals("{\"k\":1}", body(forward(r, false)));
		}
		HttpRequest get = parse("GET /x HTTP/1.1\r\nHost: a.test\r\n", "");
		assertEquals(PostData.None, get.postDataType);
		assertFalse(forward(get, false).contains("Content-Length"));
		assertFalse(get.isWebsocket() || get.isEventStream());
		get.addHeader("Upgrade", "WebSocket");
		get.addHeader("Accept", "text/event-stream, */*");
		assertTrue(get.isWebsocket() && get.isEventStream());
	}

	@Test
	void bodyStaysInMemoryWhenItCannotBeWrittenToHistory() throws Exception {
		assumeFalse(new File("history").exists());
		HttpRequest r = parse("PUT /x HTTP/1.1\r\nHost: a.test\r\nContent-Type: text/plain\r\n", "kept");
		assertThrows(IOException.class, r::toDisk);
		assertFalse(r.isOnDisk);
		r.toMem();
		assertEquals("kept", body(forward(r, false)));
	}

	@Test
	void builtRequestsStreamOutWhatTheServerParses() throws Exception {
		HttpRequest get = new HttpRequest(new URL("http://a.test:8080/p?q=1"));
		assertEquals("GET /p?q=1 HTTP/1.1\r\nHost: a.test:8080\r\n\r\n", forward(get, false));

		HttpRequest bytes = HttpRequest.createPost("http://a.test:8080/up", new byte[] { 7, 8, 9 }, "a b.bin");
		assertEquals(8080, bytes.port);
		HttpRequest parsed = HeaderExtractor.getRequest(forward(bytes, false).getBytes("UTF-8"), false, 0);
		assertEquals("a.test", parsed.host);
		assertArrayEquals(new byte[] { 7, 8, 9 }, parsed.getMultipartBinary());
		assertTrue(parsed.multipartElements.get(0).headers.getHeader("Content-Disposition").endsWith("filename=\"a+b.bin\""));

		File png = File.createTempFile("pic", ".png");
		Files.write(png.toPath(), new byte[] { 1, 2, 3, 4 });
		HttpRequest file = HttpRequest.createPost("http://a.test:8081/up", png.getPath());
		assertEquals(8081, file.port);
		parsed = HeaderExtractor.getRequest(forward(file, false).getBytes("UTF-8"), false, 0);
		png.delete();
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, parsed.getMultipartBinary());
		assertEquals("image/png", parsed.multipartElements.get(0).headers.getHeader("Content-Type"));

		HashMap<String, String> form = new HashMap<>();
		form.put("who", "J\u00f6rg & co");
		HttpRequest posted = HttpRequest.createPost("http://a.test:8082/f", form);
		assertEquals(8082, posted.port);
		parsed = HeaderExtractor.getRequest(forward(posted, false).getBytes("UTF-8"), false, 0);
		assertEquals(PostData.Form, parsed.postDataType);
		assertEquals("J\u00f6rg & co", parsed.formData.getHeader("who"));
	}
}
