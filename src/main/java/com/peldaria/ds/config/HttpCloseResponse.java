/*
 * Represents a response that writes nothing: streaming it only flushes the stream and returns
 * true, the value HeaderElements.streamOut gives for "Connection: close".
 */
package com.peldaria.ds.config;

import java.io.OutputStream;

public class HttpCloseResponse extends HttpResponse {

	public HttpCloseResponse() {
		super();
		headers = new HeaderElements();

	}

	@Override
	public boolean streamOut(OutputStream out) throws Exception {
		out.flush();
		return true;
	}
}
