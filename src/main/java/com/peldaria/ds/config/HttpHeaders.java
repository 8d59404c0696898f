/*
 * Shared string constants for HTTP header names, methods, MIME types and charset, plus byte forms
 * of the wire separators. broadcastHeader checks a header name against a small internal list.
 * Header-name matching elsewhere ignores case, so the capitalised "Chunked" still matches a
 * "chunked" value.
 */
package com.peldaria.ds.config;

public class HttpHeaders {

	public static final String HTTP11 = "HTTP/1.1";

	
	
	
	public static final String ContentType = "Content-Type";

	public static final String POST = "POST";
	public static final String GET = "GET";
	
	
	public static final String Connection = "Connection";
	public static final  String ContentLength="Content-Length";
	public static final String TransferEncoding = "Transfer-Encoding";
	public static final String ContentEncoding = "Content-Encoding";
	public static final String SetCookie = "Set-Cookie";
	public static final String Close="close";
	public static final String Chunked = "Chunked";
	public static final String Identity = "identity";
	public final static String cookie = "cookie";
	public static final String Cookie = "Cookie";
	public static final String ContentRange = "Content-Range";
	public static final String AcceptEncoding = "Accept-Encoding";
	public static final String ContentTransferEncoding = "Content-Transfer-Encoding";
	public static final String ContentDisposition = "Content-Disposition";
	public static final String attachment = "attachment";
	
	
	public static final String XWWWFormURLEncoded = "application/x-www-form-urlencoded";
	public static final String ApplicationJson = "application/json";
	public static final String MultipartFormData = "multipart/form-data";

	public static final String TextPlain = "text/plain";
	

	public static final String UTF8 = "UTF-8";
	public static final String ContentSecurityPolicy = "Content-Security-Policy";

	/**
	 * HeaderElements.streamOut writes split_ between name and value and crlf_ after each header.
	 * Both are ASCII, so the default charset gives the same bytes.
	 */
	public static final byte[] crlf_= "\r\n".getBytes();
	public static final byte[] split_= ": ".getBytes();
	public static final byte[] ContentLength_= ContentLength.getBytes();
	public static final String ApplicationOctectStream = "application/octet-stream";
	public static final String AccessControlAllowOrigin = "Access-Control-Allow-Origin";
	
	public static final String DS3API="ds3api";


	/*
	 * those headers are for internal use and are not broadcasted
	 */
	public static final String[] internalHeaders = 
	{
		ContentLength,
		DS3API
	};
	/**
	 * check if this header needs to be broadcasted
	 * @param hname header name
	 * @return false for internal headers, true otherwise
	 */
	public final static boolean broadcastHeader(String hname){
		
		// Any header not on the list is broadcast, including null names, since
		// equalsIgnoreCase(null) is false.
		for (String whitelistHeader : internalHeaders) {
			if (whitelistHeader.equalsIgnoreCase(hname)) {
				return false;
			}
		}
		return true;
		
	}
}
