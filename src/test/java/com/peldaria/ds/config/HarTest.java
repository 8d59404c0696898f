package com.peldaria.ds.config;

import static com.peldaria.ds.config.RequestTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.peldaria.ds.util.HeaderExtractor;

import java.io.File;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HarTest {
	static final File history = new File("history");
	static boolean made;
	static final HashSet<String> files = new HashSet<>();

	@BeforeAll
	static void makeHistory() {
		made = history.mkdir();
	}

	@AfterAll
	static void removeHistory() {
		for (String f : files)
			new File(f).delete();
		if (made) {
			for (File f : history.listFiles())
				f.delete();
			history.delete();
		}
	}

	@Test
	void everyBodyKindIsRecordedAndReplayed() throws Exception {
		String[][] cases = { { "GET", null, "" }, { "POST", "application/x-www-form-urlencoded", "a=1&b=J%C3%B6rg" },
				{ "POST", "multipart/form-data; boundary=XYZ", multipart }, { "POST", "application/json", "{\"k\":[1]}" }, { "POST", "application/json", "" },
				{ "PUT", "text/plain", "plain words" }, { "POST", "application/octet-stream", "\u0000\u0001bin" } };
		for (String[] c : cases) {
			HttpRequest request = parse(c[0] + " http://a.test:8080/x HTTP/1.1\r\nHost: a.test:8080\r\n"
					+ (c[1] == null ? "" : "Content-Type: " + c[1] + "\r\n"), c[2]);
			String sent = forward(request, false);
			HttpResponse response = ResponseTest.read(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 4\r\n\r\npong").getBytes());
			JSONObject har = new JSONObject(new HttpRequestResponse(request, response).toHAR(files).toString());

			HttpRequest replay = new HttpRequest(har.getJSONObject("request"));
			replay.toMem();
			assertEquals(sent, forward(replay, false), c[0] + " " + c[1]);
			HttpResponse answer = new HttpResponse(har.getJSONObject("response"), har.getInt("time"));
			answer.toMem();
			assertEquals("pong", answer.getDataString());
			assertEquals(7, answer.time);
		}

		HttpRequest built = HttpRequest.createPost("http://a.test/up", new byte[] { 5, 6 }, "f.bin");
		String sent = forward(built, false);
		HttpRequest replay = new HttpRequest(new JSONObject(built.toHAR(files).toString()));
		assertTrue(replay.toHAR(files).getJSONObject("postData").getString("mimeType").endsWith("; boundary=" + new String(built.boundary)));
		replay.toMem();
		assertEquals(sent, forward(replay, false));
	}

	@Test
	void browserHarKeepsOneContentLength() throws Exception {
		HttpRequest r = new HttpRequest(new JSONObject("{method:'POST',url:'http://a.test/x',httpVersion:'HTTP/1.1',"
				+ "headers:[{name:'content-length',value:'99'}],postData:{mimeType:'text/plain',text:'hi'}}"));
		assertEquals("POST /x HTTP/1.1\r\nContent-Length: 2\r\n\r\nhi", forward(r, false));
		HttpRequest form = new HttpRequest(new JSONObject("{method:'POST',url:'http://a.test/x',httpVersion:'HTTP/1.1',headers:[],"
				+ "postData:{mimeType:'application/x-www-form-urlencoded',params:[{name:'a',value:'J\u00f6rg'},{name:'b',value:'1 2'}]}}"));
		assertEquals("a=J%C3%B6rg&b=1+2", body(forward(form, false)));
	}

	@Test
	void chunkedRequestIsForwardedWithLength() throws Exception {
		byte[] raw = ("POST /x HTTP/1.1\r\nHost: a.test\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "3\r\nhel\r\n2\r\nlo\r\n0\r\n\r\n").getBytes();
		HttpRequest r = HeaderExtractor.getHttpRequest(new java.io.ByteArrayInputStream(raw), false);
		assertEquals("POST /x HTTP/1.1\r\nHost: a.test\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello", forward(r, false));
	}
}
