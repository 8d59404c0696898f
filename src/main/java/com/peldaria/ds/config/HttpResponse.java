/*
 * Represents one HTTP response, built either from a raw status line or from a HAR JSON entry, and
 * writes it back to a client. The body lives in data from dataOffset onward. When html is set and
 * replaceList has pairs, streamOut rewrites that body into modifiedData, which from then on takes
 * precedence for both the length and the bytes sent. streamOut assembles the status line, the
 * headers, a recomputed Content-Length and the body in memory, then writes them to the real stream
 * in one call. getResponseType maps the content type onto ResponseType using the static sets
 * below.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.GZipUtils;
import com.peldaria.ds.util.HttpStreamHandler;
import com.peldaria.ds.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class HttpResponse extends HttpMessage {

	/**
	 * The type sets are matched exactly against the lowercased content type in getResponseType, so
	 * each spelling variant needs its own entry.
	 */
	private static final HashSet<String> ImgContentType;
	private static final HashSet<String> VideoContentType;
	private static final HashSet<String> JSContentType;	
	
	static {		
		ImgContentType = new HashSet<String>();
		
		ImgContentType.add("image/png");
		ImgContentType.add("image/x-png");
		ImgContentType.add("image/gif");
		ImgContentType.add("image/jpeg");
		ImgContentType.add("image/jpg");
		ImgContentType.add("image/svg+xml");
		ImgContentType.add("image/x-icon");	
		
		VideoContentType = new HashSet<String>();
		VideoContentType.add("video/mp4");
		VideoContentType.add("video/ogg");		
		
		JSContentType = new HashSet<String>();
		JSContentType.add("application/javascript");
		JSContentType.add("text/javascript");
	}
	
	/**
	 * Parses a status line. For example, "HTTP/1.1 200 OK" gives httpVersion "HTTP/1.1", status
	 * 200 and statusText "OK". With no second space, as in "HTTP/1.1 200", status is 0 and the
	 * text is empty. At least one space is required, because substring(0, -1) throws.
	 */
	public HttpResponse(String theResponse, int theTime) {
		super();
		time = theTime;
		firstLine = theResponse;
		int space = theResponse.indexOf(" ");
		httpVersion = theResponse.substring(0,space);
		theResponse = theResponse.substring(space+1);
		space = theResponse.indexOf(" ");
		if(space != -1) {
			status = Integer.parseInt(theResponse.substring(0,space));
			statusText = theResponse.substring(space+1);
		} else{
			status= 0;
			statusText = "";
		}
	}
	
	@Override
	public String getDataString() {
		if(data == null) return null;
		String ret;
		// A gzip body is inflated starting at dataOffset. Any other body is decoded as it stands,
		// using the platform default charset.
		if("gzip".equalsIgnoreCase(headers.getHeader("Content-Encoding"))) {
			ret = new String(GZipUtils.unzip(data,dataOffset));
		}else {
			ret = new String(data,dataOffset,data.length - dataOffset);
		}
		return ret;
	}
	
	
	public boolean canBeCached() {
		String cache = getHeader("Cache-Control");
		if(cache != null) return checkCache(cache);
		cache = getHeader("Pragma");
		if(cache != null)return checkCache(cache);
		return true;
	}

	private boolean checkCache(String cache) {
		cache = cache.toLowerCase();
		// These are case-insensitive substring tests, so a directive anywhere in the header value
		// matches.
		if(cache.contains("no-cache")) return false;
		if(cache.contains("no-store")) return false;
		if(cache.contains("must-revalidate")) return false;
		return true;
	}
	
	public boolean streamOut(OutputStream realout) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		out.write(firstLine.getBytes());
		// When modifiedData already exists, the replacements run again over it. Each call
		// therefore applies the pairs to the result of the previous call.
		if(html && replaceList != null && !replaceList.isEmpty()) {
			if(modifiedData != null) {
				modifiedData = replaceHtml(modifiedData,modifiedData.length,0);
			}
			else if(data != null){
				modifiedData = replaceHtml(data,data.length - dataOffset,dataOffset);
			}
		}
		out.write(HttpHeaders.crlf_);
		// The flag returned by headers.streamOut becomes this method's return value, which tells
		// the caller whether to close the connection.
		boolean close = headers.streamOut(out);
	
		
		// This must come after replaceHtml, since the length is taken from the final body. For
		// example, 1000 data bytes with dataOffset 200 send "800".
		int contentLength = contentLengthToBrowser();
		
		out.write(HttpHeaders.ContentLength_);out.write(HttpHeaders.split_);out.write((contentLength+"").getBytes());out.write(HttpHeaders.crlf_);
		
		out.write(HttpHeaders.crlf_);
		
		if(modifiedData != null) {
			HttpStreamHandler.streamWithBandwithLimit(bandwithLimit,out,modifiedData,modifiedData.length,0);
		}else if(data != null){
			HttpStreamHandler.streamWithBandwithLimit(bandwithLimit,out,data, data.length - dataOffset,dataOffset);
		}
		
		out.flush();
		// The whole response is buffered first, so it reaches the client in a single write.
		realout.write(out.toByteArray());
		
	
		realout.flush();
		out.close();
	
		return close;
	}
	
	/**
	 * Pairs are applied in list order, and each one replaces every occurrence, so later pairs see
	 * the output of earlier ones. The text is decoded and re-encoded with the platform default
	 * charset.
	 */
	public byte[] replaceHtml(byte[] data, int length, int offset) {
		String temp =new String(data,offset,length);
		for(Pair<String,String> pair : replaceList) {
			temp = temp.replace(pair.first, pair.second);
		}
		return temp.getBytes();
	}

	protected HttpResponse() {
		super();
		status = 0;
		statusText = null;
	}
	
	
	public int contentLength() {
		if(modifiedData != null) return modifiedData.length;
		if(data != null) return data.length - dataOffset;
		return 0;
	}
	
	public int contentLengthToBrowser() {
		if(modifiedData != null) return modifiedData.length;
		if(data != null) return data.length - dataOffset;
		return 0;
	}
	
	/**
	 * Unlike getDataString, this ignores Content-Encoding and returns the raw bytes as text. It
	 * needs data to be non-null.
	 */
	public String toStringContent() {
		return new String(data,dataOffset,data.length - dataOffset);
	}

	/**
	 * Turns on replaceList rewriting in streamOut.
	 */
	public boolean html;

	public final int status;

	/**
	 * Once set, this replaces data for contentLength and for output. postProcessDispose clears it.
	 */
	public byte[] modifiedData;

	public ArrayList<Pair<String, String>> replaceList;

	
	public final String statusText;

	@Override
	public void postProcessDisk() {};
	@Override
	public void postProcessMem(){};

	@Override
	public void postProcessDispose() {
		modifiedData = null;
	}

	/**
	 * A "File" header in the HAR is moved into contentFile and dropped from the headers, and the
	 * body is marked as already on disk.
	 */
	public HttpResponse(JSONObject responseHar, int theTime) throws Exception {
		super();
		status = responseHar.getInt("status");
		time = theTime;
		statusText = responseHar.getString("statusText");
		httpVersion = responseHar.getString("httpVersion");
		firstLine = httpVersion +" " + status + " " + statusText;
		headers = new HeaderElements(responseHar.getJSONArray("headers"));
		String file =  getHeader("File");
		if(file != null) {
			contentFile = file;
			headers.removeHeader("File");
			isOnDisk = true; //From HAR, the data is on disk already
		}
	}

	@Override
	public JSONObject toHAR(HashSet<String> requiredFiles) throws Exception {
		toDisk();
		JSONObject obj = new JSONObject();
		obj.put("status", status);
		obj.put("statusText", statusText);
		obj.put("httpVersion", httpVersion);
		if(!empty.equals(contentFile)) {
			headers.addHeader("File", contentFile);
			requiredFiles.add(contentFile);
			obj.put("headers", headers.toHAR());
			headers.removeHeader("File");
		}else {
			obj.put("headers", headers.toHAR());
		}
		return obj;
	}

	/**
	 * Status 404 is checked first, so a 404 HTML page counts as NotFound. For example, "TEXT/HTML"
	 * with status 200 gives Html. A missing or unknown type gives Binary.
	 */
	public ResponseType getResponseType() {
		if(status == 404) return ResponseType.NotFound;
		if(headers.contentType == null) return ResponseType.Binary;
		String contentType = headers.contentType.first;
		if(contentType == null) return ResponseType.Binary;
		contentType = contentType.toLowerCase();
		if(ImgContentType.contains(contentType))return ResponseType.Img;
		if(VideoContentType.contains(contentType))return ResponseType.Video;
		if(JSContentType.contains(contentType))return ResponseType.JS;
		if("application/pdf".equals(contentType))return ResponseType.PDF;
		if("application/json".equals(contentType))return ResponseType.JSON;		
		if("application/zip".equals(contentType))return ResponseType.Zip;
		if("text/plain".equals(contentType))return ResponseType.Text;
		if("text/html".equals(contentType))return ResponseType.Html;
		if("application/xml".equals(contentType))return ResponseType.XML;
		if("text/css".equals(contentType))return ResponseType.CSS;
		return ResponseType.Binary;
	}

	
}
