/*
 * Holds an HTTP message's headers as an ordered list of name/value pairs that keeps duplicates,
 * with lookup, removal and replacement that ignore case. Headers come in one at a time or from the
 * HAR form (a JSON array of objects with "name" and "value"), and can go back out as HAR or in
 * wire format to a stream. Going through addHeader also parses a Content-Type value into
 * contentType. cloneHeaders copies through the HAR form, so the copy gets its own list.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.HeaderExtractor;
import com.peldaria.ds.util.Pair;

import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * headers of http request or response
 */
public class HeaderElements {

	public ArrayList<Pair<String, String>> headers;

	public Pair<String, String> contentType;

	public boolean apiAction;
	public String session;

	public HeaderElements() {
		headers = new ArrayList<Pair<String, String>>();
	}

	/**
	 * Each element must be an object with string "name" and "value" entries, or the org.json
	 * getters throw.
	 */
	public HeaderElements(JSONArray har) throws Exception {
		headers = new ArrayList<Pair<String, String>>();
		int n = har.length();
		for (int i = 0; i < n; i++) {
			JSONObject obj = har.getJSONObject(i);
			addHeader(obj.getString("name"), obj.getString("value"));
		}
	}

	public boolean streamOut(OutputStream out) throws Exception {
		boolean closed = false;
		for (Pair<String, String> p : headers) {
			// Connection and Content-Length are both matched case-insensitively, so "content-length"
			// is left out too.
			if (p.first.equalsIgnoreCase(HttpHeaders.Connection)) {
				// The Connection header is still written; its value only decides the return, so
				// "Connection: close" yields true.
				closed = p.second.equalsIgnoreCase(HttpHeaders.Close);
			} else if (p.first.equalsIgnoreCase(HttpHeaders.ContentLength))
				continue;

			out.write(p.first.getBytes());
			out.write(HttpHeaders.split_);
			out.write(p.second.getBytes());
			out.write(HttpHeaders.crlf_);
		}
		return closed;
	}

	public void addHeader(String name, String value) {
		headers.add(new Pair<String, String>(name, value));
		// Each added Content-Type replaces contentType. Removing the header does not clear it.
		if (name.equalsIgnoreCase(HttpHeaders.ContentType))
			contentType = HeaderExtractor.getContentType(value);
	}

	public String getHeader(String hname) {
		for (Pair<String, String> p : headers)
			if (p.first.equalsIgnoreCase(hname))
				return p.second;
		return null;
	}

	public JSONArray toHAR() throws JSONException {
		JSONArray har = new JSONArray();
		for (Pair<String, String> p : headers) {
			String name = p.first;
			String value = p.second;
			JSONObject obj = new JSONObject();
			har.put(obj);
			obj.put("name", name);
			obj.put("value", value);
		}
		return har;
	}

	public HeaderElements cloneHeaders() throws Exception {
		return new HeaderElements(toHAR());
	}

	/**
	 * Only the first case-insensitive match is removed, and nothing changes when there is none.
	 */
	public void removeHeader(String hname) {
		int n = 0;
		boolean found = false;
		for (Pair<String, String> p : headers)
			if (p.first.equalsIgnoreCase(hname)) {
				found = true;
				break;
			} else
				n++;
		if (found)
			headers.remove(n);
	}

	/**
	 * The new value goes to the end of the list. If the name appeared twice, one older copy
	 * remains.
	 */
	public void replaceHeader(String hname, String hval) {
		removeHeader(hname);
		addHeader(hname, hval);
	}

	/**
	 * Only the first Transfer-Encoding header counts, and its value must be exactly "chunked" in
	 * any case. For example, "gzip, chunked" gives false.
	 */
	public boolean isChucked() {
		for (Pair<String, String> p : headers) {
			if (p.first.equalsIgnoreCase(HttpHeaders.TransferEncoding)) {
				return HttpHeaders.Chunked.equalsIgnoreCase(p.second);
			}
		}
		return false;
	}
	
	/**
	 * Counts characters, not bytes: each pair adds its name and value plus 4 for ": " and CRLF.
	 * For example, "Host: a" gives 4+1+4 = 9.
	 */
	public int size(){
		int size =0;

		for (Pair<String, String> p : headers) {
			size += p.first.length()+p.second.length()+4;
		}
		return size;
	} 
}
