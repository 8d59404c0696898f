package com.peldaria.ds.util;

import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {

	/**
	 * "host", or "host:port" when the URL names a port; with forcePort the default port is given
	 * too.
	 */
	public static String getHostData(URL url, boolean forcePort) {
		int port = url.getPort();
		if (port == -1 && forcePort)
			port = url.getDefaultPort();
		return port == -1 ? url.getHost() : url.getHost() + ":" + port;
	}

	/**
	 * Splits "a=1&b=2" into its URL-decoded names and values, in body order; a name without "="
	 * gets an empty value.
	 */
	public static Map<String, String> splitQuery(String body, String charset) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// split drops trailing empty strings, and the check below skips inner ones such as in
		// "a=1&&b=2".
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf("=");
			String name = eq == -1 ? pair : pair.substring(0, eq);
			String value = eq == -1 ? "" : pair.substring(eq + 1);
			// A repeated name keeps its first position but takes its last value.
			params.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
		return params;
	}
}
