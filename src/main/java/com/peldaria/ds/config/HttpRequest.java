/*
 * Models one HTTP request, parsed from a request line and host, rebuilt from a HAR entry, or built
 * by the createPost factories, and writes it back out to a stream or to HAR JSON. The body kind is
 * held in postDataType. One of the set* methods chooses it, and it selects how streamOut,
 * contentLength and toHAR treat the inherited data array (read from dataOffset onward) or the list
 * of multipart elements. For multipart bodies, setMultipart must run before addMultipart, and
 * contentLength must agree byte for byte with writeMultipart. The postProcess* overrides move
 * multipart parts between disk and memory or release them.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.ByteArraySplitter;
import com.peldaria.ds.util.HttpStreamHandler;
import com.peldaria.ds.util.Pair;
import com.peldaria.ds.util.StreamUtils;
import com.peldaria.ds.util.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest extends HttpMessage {
	
	/**
	 * Prefix and suffix written around the boundary in multipart bodies.
	 */
	public final static byte[] dashDash = "--".getBytes();
	private static final byte[] equals = "=".getBytes();
	private static final byte[] and = "&".getBytes();
	/**
	 * Kind of request body; it decides which bytes streamOut sends and what postData toHAR writes.
	 */
	public enum PostData {												
		None,
		Multipart,
		Form,															// URLEncoded Form
		Binary,															// one binary 
		JSON,
		TextPlain
	}

	public PostData postDataType;
	public final boolean isConnect; 									// issued a CONNECT method
	public String host;
	public int port;
	public final String method;											// GET/POST... COMMAND
	public boolean https;												// really an SSL connection
	public final String onlyRequest;									// request target as given in the request line
	/**
	 * Boundary bytes without the leading dashes; writeMultipart, contentLength and toHAR add those
	 * around it.
	 */
	public byte [] boundary;											// for Multipart 
	public HeaderElements formData;	
	/**
	 * Excluded from serialized form; HttpRequestResponse takes its start time from this value.
	 */
	public transient long timestamp;
	public ArrayList<MultipartElement>multipartElements;
	/**
	 * Splits the request line on its first two spaces, so "GET /a HTTP/1.1" gives method "GET",
	 * onlyRequest "/a" and httpVersion "HTTP/1.1"; a line with fewer than two spaces throws. A
	 * port in hostData wins ("example.com:8080" gives 8080), and a non-numeric one throws
	 * NumberFormatException. Otherwise a CONNECT target's own port is tried, and failing that 443
	 * for https and 80 otherwise.
	 */
	public HttpRequest(String theRequest, String hostData, boolean isHttps) {
		firstLine = theRequest;
		headers = new HeaderElements();
		method = firstLine.substring(0, firstLine.indexOf(" "));
		isConnect = method.equals("CONNECT");
		https = isHttps;
		data = null;
		String temp = firstLine.substring(firstLine.indexOf(" ") + 1);
		onlyRequest = temp.substring(0, temp.indexOf(" "));
		httpVersion = temp.substring(temp.indexOf(" ") + 1);
		postDataType = PostData.None;
		if (hostData.contains(":")) {
			int colonIndex = hostData.indexOf(":");
			host = hostData.substring(0, colonIndex);
			port = Integer.parseInt(hostData.substring(colonIndex + 1));
		} else {
			host = hostData;
			int thePort=-1;
			if (isConnect) {
				try {
					if (onlyRequest.startsWith("http:") || onlyRequest.startsWith("https:")) {
						thePort = new URL(onlyRequest).getPort();
					} else {
						// A bare CONNECT target such as "example.com:8443" is parsed as an https
						// URL only to read its port.
						thePort = new URL("https://" + onlyRequest).getPort();
					}
				} catch (Exception e) {
					thePort = -1;
				}
			}
			if (thePort != -1) {
				port = thePort;
			} else {						
				if (https) {
					port = 443;
				} else {
					port = 80;
				}
			}
		}
	}
	
	public HttpRequest(URL url) {		
		this ("GET "  + url + " " + "HTTP/1.1", URLUtils.getHostData(url, false), "https".equals(url.getProtocol()));
		// Replaces the headers set by the other constructor with a single Host header carrying the
		// resolved port.
		headers = new HeaderElements();
		headers.addHeader("Host", host + ":" +port);
	}

	
	@Override
	public void postProcessDispose() {
		formData = null;
		if (postDataType == PostData.Multipart) {
			for (MultipartElement ele:multipartElements) {
				ele.dispose();
			}
		}
		postDataType = null;
	}
	
	/**
	 * Returns an empty string for None.
	 */
	public String postMimeType() {
		String mime="";
		switch (postDataType) {
		case Binary:
			mime = "application/octet-stream"; 
			break;
		case JSON:
			mime = "application/json"; 
			break;
		case TextPlain:
			mime = "text/plain"; 
			break;		
		case Form:
			mime = "application/x-www-form-urlencoded"; 
			break;
		case Multipart:
			mime = "multipart/form-data"; 
			break;	
		case None:
			break;
		default:
		}
		return mime;
	}
	
	public String url() {
		if (isConnect) {
			return "https://" + host + ":" + port;
		} else {
			if (onlyRequest.startsWith("http:") || onlyRequest.startsWith("https:")) {
				return onlyRequest;
			}
			return (https?"https":"http") + "://" + host + ":" + port + onlyRequest;
		}		
	}

	public String cleanRequest(Boolean useProxy) throws  Exception {
		if (onlyRequest.startsWith("http://")) {
			URL url = new URL(onlyRequest);
			if (!useProxy) {
				return method + " " + url.getFile().trim() + " " + httpVersion;
			} else {
				return method + " " + url.toString() + " " + httpVersion;		
			}
		} else {
			return firstLine;
		}		
	}


	/**
	 * Builds the request line and headers in a buffer and writes them in one call, then sends the
	 * body through the bandwidth limiter. Returns the flag given by headers.streamOut.
	 */
	public boolean streamOut(OutputStream realout, Boolean useProxy) throws Exception {
		final String requestLine = cleanRequest(useProxy);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		out.write(requestLine.getBytes());
		out.write(HttpHeaders.crlf_);
	
		// Proxy-Connection is never forwarded.
		headers.removeHeader("Proxy-Connection");
		boolean close = headers.streamOut(out);

		final int contentLength = contentLength();
	
		// Content-Length is always sent for POST, PUT, PATCH and DELETE, even as 0, and for other
		// methods only when there is a body. The value comes from contentLength, so it matches the
		// bytes written below.
		if (contentLength!=0 || "POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
			out.write(HttpHeaders.ContentLength_);
			out.write(HttpHeaders.split_);
			out.write((contentLength + "").getBytes());
			out.write(HttpHeaders.crlf_);
		}
		out.write(HttpHeaders.crlf_);
		realout.write(out.toByteArray());
		out.reset();
		switch (postDataType) {
		case JSON:
			HttpStreamHandler.streamWithBandwithLimit(bandwithLimit, realout, data, data.length - dataOffset, dataOffset);
			break;
		case TextPlain:
		case Binary:
			HttpStreamHandler.streamWithBandwithLimit(bandwithLimit, realout, data, data.length - dataOffset, dataOffset);
			break;
		case Multipart:
			writeMultipart(realout); 
			break;
		case Form:
			HttpStreamHandler.streamWithBandwithLimit(bandwithLimit, realout, data, data.length - dataOffset, dataOffset);
		case None:
			break;
		default:
		}
		realout.flush();
		return close; 
	}

	/**
	 * A multipart body counts each part's size, plus "--", boundary and CRLF before each part,
	 * plus the closing "--" boundary "--" CRLF. For example, a 10-byte boundary and parts of 100
	 * and 50 bytes give 150 + 14*3 + 2 = 194. Other kinds count data from dataOffset, or 0 without
	 * data.
	 */
	public int contentLength() {
		if (postDataType == PostData.Multipart) {
			int size = 2; // closing dashes after the final boundary
			for (MultipartElement ele:multipartElements) {
				size+=ele.size();
			}
			size+=(boundary.length+4)*(multipartElements.size()+1);
			return size;
		} else {
			if (data == null) {
				return 0;
			}
			return data.length - dataOffset;
		}
	}

	/**
	 * Must emit exactly the bytes that contentLength counts.
	 */
	private void writeMultipart(OutputStream out) throws Exception {
		for (MultipartElement ele : multipartElements) {
			out.write(dashDash);
			out.write(boundary);
			out.write(HttpHeaders.crlf_);
			ele.streamOut(bandwithLimit, out);
		}
		out.write(dashDash);
		out.write(boundary);
		out.write(dashDash);
		out.write(HttpHeaders.crlf_);
	}
	
	/**
	 * Keeps the raw bytes for sending and also parses them into formData using the charset in
	 * headers.contentType.second. headers.contentType must therefore be set first, as the form
	 * createPost does.
	 */
	public void setFormData(byte[] urlEncodedForm, int offset) throws Exception {
		data = urlEncodedForm;
		dataOffset = offset;
		postDataType = PostData.Form;
		Map<String, String> params = URLUtils.splitQuery(new String(urlEncodedForm, offset, urlEncodedForm.length - offset), headers.contentType.second);
		formData = new HeaderElements();
		for (Map.Entry<String, String> param : params.entrySet()) {
			formData.addHeader(param.getKey(), param.getValue());
		}
	}
	
	/**
	 * Splits the body from offset on "--boundary" CRLF; each piece becomes a part that refers to a
	 * range of fullRequest.
	 */
	public void setMultipart(String theBoundary, byte[] fullRequest, int offset) {
		boundary = theBoundary.getBytes();
		postDataType = PostData.Multipart;
		data = fullRequest;
		dataOffset = offset;
		theBoundary = "--" + theBoundary + "\r\n";		
		ArrayList<Pair<Integer,Integer>> pieces = ByteArraySplitter.getPieces (data, theBoundary, offset);
		multipartElements = new ArrayList<>();
		for (Pair<Integer,Integer>multipartLimit : pieces) {
			MultipartElement multipartElement = new MultipartElement(fullRequest, multipartLimit.first, multipartLimit.second);
			multipartElements .add(multipartElement);
		}
	}

	/**
	 * Starts an empty multipart body, to be filled through addMultipart.
	 */
	public void setMultipart(String theBoundary) {
		postDataType = PostData.Multipart;
		boundary = theBoundary.getBytes();
		multipartElements = new ArrayList<>();			
	}
	
	/**
	 * Throws unless setMultipart ran first.
	 */
	public void addMultipart(MultipartElement elem) throws Exception{
		if (postDataType != PostData.Multipart) {
			throw new Exception("Request is not multipart/form-data");
		}
		multipartElements.add(elem);
	}


	public void setPlainText(byte[] fullRequest, int offset) {
		postDataType = PostData.TextPlain;
		data = fullRequest;
		dataOffset = offset;
	}
	
	public void setJSON(byte[] fullRequest, int offset) {
		postDataType = PostData.JSON;
		data = fullRequest;
		dataOffset = offset;
	}
	
	public void setBinary(byte[] fullRequest, int offset) {
		postDataType = PostData.Binary;
		data = fullRequest;
		dataOffset = offset;
	}
	
	@Override
	public void postProcessDisk() throws Exception {
		if (postDataType == PostData.Multipart) {
			for (MultipartElement me:multipartElements) {
				me.toDisk();
			}
		}			
	}

	/**
	 * Returns the content of the first part flagged binary, or null when no part is binary or
	 * there are no parts.
	 */
	public byte[] getMultipartBinary() {
		if (multipartElements !=null) {
			for (MultipartElement me:multipartElements) {
				if (me.binary) {
					return me.getBinaryContent();
				}
			}
		}
		return null;
	}
	@Override
	public void postProcessMem() throws Exception{	
		if (multipartElements !=null) {
			for (MultipartElement me:multipartElements) {
				me.toMem();
			}
		}
	}
	/**
	 * Rebuilds a request from a HAR request object, reading what toHAR writes; the port comes from
	 * the URL or its scheme's default. A "File" header marks a body kept in a file and is removed
	 * from the headers. Otherwise postData picks the kind: params give Form, a multipart mimeType
	 * gives Multipart, "text/plain" and "application/json" give their kinds, any other mimeType
	 * gives Binary, and neither gives an empty multipart body.
	 */
	public HttpRequest (JSONObject requestHar) throws Exception{
		onlyRequest = requestHar.getString("url");
		data = null;
		URL url = new URL(onlyRequest);
		int thePort = url.getPort();
		host = url.getHost();
		https = "https".equals(url.getProtocol());
		if (thePort == -1) {						
			if (https) {
				port = 443;
			} else {
				port = 80;
			}
		} else {
			port = thePort;
		}
		method = requestHar.getString("method");
		isConnect = false;
		headers = new HeaderElements(requestHar.getJSONArray("headers"));
		httpVersion = requestHar.getString("httpVersion");
		firstLine = method + " " + onlyRequest + " " + httpVersion;
		String file = getHeader("File");
		if (file != null) {
			postDataType = PostData.Binary;
			contentFile = file;
			headers.removeHeader("File");
			isOnDisk = true;
		} else if (requestHar.has("postData")){
			JSONObject postData = requestHar.getJSONObject("postData");
			if (postData.has("text")) {
				data = postData.getString("text").getBytes();
			} 
			if (postData.has("params")) {
				postDataType = PostData.Form;
				final JSONArray  params = postData.getJSONArray("params");
				formData = new HeaderElements(params);
				// without "text" the body is encoded again from the params
				if (data == null) {
					StringBuilder sb = new StringBuilder();
					// Params a="1 2" and b="x" encode as "a=1+2&b=x", with no trailing "&".
					for (Pair<String, String> p : formData.headers)
						sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(p.first, "UTF-8")).append('=').append(URLEncoder.encode(p.second, "UTF-8"));
					data = sb.toString().getBytes();
				}
			} else if (postData.has("mimeType")) {
				final String mime = postData.getString("mimeType");
				if (mime.startsWith("multipart/form-data")) {
					multipartElements = new ArrayList<>();
					postDataType = PostData.Multipart;
					// Without a boundary parameter in the mime type, the first line of the text is
					// used without its leading dashes; this needs "text" to be present and to contain
					// a CRLF.
					int pos=mime.indexOf("boundary=");
					if (pos != -1) {
						// "multipart/form-data; boundary=abc" gives "abc".
						boundary = mime.substring(pos + "boundary=".length()).getBytes();						
					} else {
						String b = new String(data);						
						boundary = b.substring(2, b.indexOf("\r\n")).getBytes();						
					}
					// The parts come from the text; a binary part recorded as a "File: path" line
					// takes its content from that file again.
					setMultipart(new String(boundary), data, 0);
					for (MultipartElement me : multipartElements) {
						me.fileOnDisk = me.headers.getHeader("File");
						if (me.fileOnDisk != null) {
							me.headers.removeHeader("File");
							me.onDisk = true;
							me.toMem();
						}
					}
				} else {
					switch(mime) {
					case "text/plain": 
						postDataType = PostData.TextPlain;
						break;
					case "application/json":
						postDataType = PostData.JSON;
						break;
					default:
						postDataType = PostData.Binary;
					}					
				}				
			} else {
				postDataType = PostData.Multipart;
				multipartElements = new ArrayList<>();
			}
		} else {
			postDataType = PostData.None;
		}
	}
	/**
	 * True when the Upgrade header is "websocket" in any letter case.
	 */
	public boolean isWebsocket() {
		return "websocket".equalsIgnoreCase(getHeader("Upgrade"));
	}
	public boolean isEventStream() {
		// True only when an Accept header exists and contains text/event-stream.
		final String currentAccept = getHeader("Accept");
		return currentAccept!=null && currentAccept.contains("text/event-stream");
	}
	
	@Override
	public JSONObject toHAR(HashSet<String>requiredFiles) throws Exception{
		toDisk();
		final JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("method", method);
		jsonRequest.put("url", url());
		jsonRequest.put("httpVersion", httpVersion);
		final JSONArray  HARHeaders = headers.toHAR();
		jsonRequest.put("headers", HARHeaders);
		final JSONObject postData = new JSONObject();
		switch(postDataType) {
		case None:
			// Can't put nothing as a parameter
			break;
		case JSON: {
			final String jsonBody = bodyText();
			jsonRequest.put("postData", postData);
			postData.put("mimeType", "application/json");
			postData.put("text", jsonBody);
			break;
		} case TextPlain: {
			final String textPlain = bodyText();
			jsonRequest.put("postData", postData);
			postData.put("mimeType", "text/plain");
			postData.put("text", textPlain);
			break;
		} case Multipart: {
	        jsonRequest.put("postData", postData);
	        String boundary = new String(this.boundary);
	        postData.put("mimeType", "multipart/form-data; boundary=" + boundary);
			final StringBuilder sb = new StringBuilder();
			for (MultipartElement me:multipartElements) {
				sb.append("--").append(boundary).append("\r\n");
				me.toText(sb, requiredFiles);
			}
	        sb.append("--").append(boundary).append("--\r\n");
			postData.put("text", sb.toString());
			break;
		} case Form: {
	        postData.put("params", formData.toHAR());
			postData.put("text", bodyText());
	        jsonRequest.put("postData", postData);
			break;
		} case Binary: {
			final JSONObject fileHeader = new JSONObject(); 
			fileHeader.put("name", "File");
			fileHeader.put("value", contentFile);
			requiredFiles.add(contentFile);
			HARHeaders.put(fileHeader);
			break;
		}
		default:
			// do nothing!
		}
		return jsonRequest;
	}

	/**
	 * The body text from its file; an empty body has no file.
	 */
	private String bodyText() throws Exception {
		return empty.equals(contentFile) ? "" : StreamUtils.readStream(new File(contentFile));
	}

	
	/**
	 * Builds a multipart POST with one part named "file". The port is the URL's, or its scheme's
	 * default.
	 */
	public static HttpRequest createPost(String request, byte[] data, String filename) throws Exception{
		URL url = new URL(request);
		String bound = "-----------------DS-BOUNDARY------";
		HttpRequest req = new HttpRequest("POST " + request + " HTTP/1.1", URLUtils.getHostData(url, false), "https".equalsIgnoreCase(url.getProtocol()));
		// Fresh headers replace those from the constructor; contentType keeps the parsed pair in
		// step with the Content-Type header text.
		HeaderElements headers = new HeaderElements();
		headers.addHeader("Host", URLUtils.getHostData(url, false));
		headers.addHeader("Content-Type", "multipart/form-data; boundary=" + bound);
		headers.contentType= new Pair<String, String>("multipart/form-data", "boundary=" + bound); 
		req.headers = headers;
		// setMultipart must come before addMultipart, which otherwise throws.
		req.setMultipart(bound);
		MultipartElement mfile = new MultipartElement(data, "application/octet-stream");
		// The file name is URL-encoded before it goes inside the quoted filename.
		mfile.headers.addHeader("Content-Disposition", "form-data; name=\"file\"; filename=\"" + URLEncoder.encode(filename, "UTF-8") + "\"");
		req.addMultipart(mfile);
		return req;
			
	}

	/**
	 * Same as the byte-array overload, except that the part reads from the file path and is named
	 * after the path's last segment.
	 */
	public static HttpRequest createPost(String request, String file) throws Exception{
		URL url = new URL(request);
		String bound = "-----------------DS-BOUNDARY------";
		HttpRequest req = new HttpRequest("POST " + request + " HTTP/1.1", URLUtils.getHostData(url, false), "https".equalsIgnoreCase(url.getProtocol()));
		HeaderElements headers = new HeaderElements();
		headers.addHeader("Host", URLUtils.getHostData(url, false));
		headers.addHeader("Content-Type", "multipart/form-data; boundary=" + bound);
		headers.contentType= new Pair<String, String>("multipart/form-data", "boundary=" + bound); 
		req.headers = headers;
		req.setMultipart(bound);
		MultipartElement mfile = new MultipartElement(file);
		String path = extractFileNameFromPath(file);
		path = URLEncoder.encode(path);
		mfile.headers.addHeader("Content-Disposition", "form-data; name=\"file\"; filename=\"" + path + "\"");
		req.addMultipart(mfile);
		return req;
	}

	/**
	 * Backslashes become slashes and a "/" is prefixed, so the greedy pattern takes what follows
	 * the last slash: "C:\dir\a.txt" gives "a.txt". An empty path becomes "/", which does not
	 * match, so "fileName" is returned.
	 */
	private static String extractFileNameFromPath(String path) {
		try { 
			path = "/" + path.replace("\\", "/");
			Pattern regex = Pattern.compile(".*/(.+)$", Pattern.MULTILINE); 
			Matcher regexMatcher = regex.matcher(path);
			if (!regexMatcher.find()) {
				return "fileName";
			}
			return regexMatcher.group(1);
		} catch (PatternSyntaxException ex) { 
			return "fileName";
		}
	}

	//Url Encoded Post
	public static HttpRequest createPost(String postURL, HashMap<String, String> data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    for (Map.Entry<String, String> en : data.entrySet()) {
	    	bos.write(URLEncoder.encode(en.getKey(), "UTF-8").getBytes());
	    	bos.write(equals);
	    	bos.write(URLEncoder.encode(en.getValue(), "UTF-8").getBytes());
	    	bos.write(and);
	    }
		URL url = new URL(postURL);
		HttpRequest req = new HttpRequest("POST " + postURL + " HTTP/1.1", URLUtils.getHostData(url, false), "https".equalsIgnoreCase(url.getProtocol()));
		HeaderElements reqHeaders = new HeaderElements();
		req.headers = reqHeaders;
		reqHeaders.addHeader("Host", URLUtils.getHostData(url, false));
		// Must be set before setFormData, which reads this charset to parse the body.
		reqHeaders.contentType= new Pair<String, String>("application/x-www-form-urlencoded", "UTF-8"); 
		reqHeaders.addHeader("Content-Type", "application/x-www-form-urlencoded");
		req.setFormData(bos.toByteArray(), 0);		
		return req;
	}
}
