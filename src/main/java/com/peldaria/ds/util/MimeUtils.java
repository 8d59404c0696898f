/*
 * Converts between MIME types and file extensions using two hand-filled lookup tables built once
 * when the class loads. getExtension falls back to "dat" and getMime falls back to
 * "application/octet-stream" when a value is unknown, while getMimeOrNull gives no fallback. The
 * two tables are not inverses of each other: several MIME types share one extension, and some
 * entries exist in only one direction.
 */
package com.peldaria.ds.util;

import java.util.HashMap;

public class MimeUtils {
	/**
	 * A key put twice keeps its last value, so image/jpeg yields "jpeg", not "jpg".
	 */
	private static final HashMap<String, String> mimeToExtension;

	private static final HashMap<String, String> extensionToMime;

	static {
		mimeToExtension = new HashMap<String, String>();
		mimeToExtension.put("text/plain", "txt");
		mimeToExtension.put("text/html", "html");
		mimeToExtension.put("text/csv", "csv");
		mimeToExtension.put("text/javascript", "js");
		mimeToExtension.put("text/css", "css");
		// The comma is part of the key, so only this exact string matches.
		mimeToExtension.put("text/x-java-source,java", "java");
		mimeToExtension.put("text/richtext", "rtx");
		mimeToExtension.put("text/x-vcalendar", "vcs");
		mimeToExtension.put("text/x-vcard", "vcf");
		mimeToExtension.put("text/yaml", "yaml");
		// Three MIME types map to "js"; going the other way, "js" gives only one of them.
		mimeToExtension.put("application/x-javascript", "js");
		mimeToExtension.put("image/jpeg", "jpg");
		mimeToExtension.put("image/jpeg", "jpeg");
		mimeToExtension.put("image/png", "png");
		// Both PNG forms map to "png", so either type saves with the same extension.
		mimeToExtension.put("image/x-png", "png");
		mimeToExtension.put("application/pdf", "pdf");
		mimeToExtension.put("application/zip", "zip");
		mimeToExtension.put("application/x-rar-compressed", "rar");
		mimeToExtension.put("application/x-7z-compressed", "7z");
		mimeToExtension.put("audio/x-aac", "aac");
		mimeToExtension.put("application/vnd.android.package-archive", "apk");
		mimeToExtension.put("application/java-archive", "jar");
		mimeToExtension.put("audio/x-mpegurl", "m3u");
		mimeToExtension.put("video/x-m4v", "m4v");
		mimeToExtension.put("application/x-msdownload", "exe");
		mimeToExtension.put("application/vnd.ms-excel", "xls");
		mimeToExtension.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
		mimeToExtension.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		mimeToExtension.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		mimeToExtension.put("application/vnd.ms-powerpoint", "ppt");
		mimeToExtension.put("video/x-ms-wm", "wm");
		mimeToExtension.put("audio/x-ms-wma", "wma");
		mimeToExtension.put("video/x-ms-wmv", "wmv");
		mimeToExtension.put("application/msword", "doc");
		mimeToExtension.put("application/x-mswrite", "wri");
		mimeToExtension.put("video/mpeg", "mpeg");
		mimeToExtension.put("image/gif", "gif");
		mimeToExtension.put("application/json", "json");
		mimeToExtension.put("application/xml", "xml");
		mimeToExtension.put("application/javascript", "js");
		mimeToExtension.put("image/svg+xml", "svg");
		mimeToExtension.put("video/mp4", "mp4");
		mimeToExtension.put("video/ogg", "ogg");
		mimeToExtension.put("image/x-icon", "ico");
		// An empty MIME type maps to an empty extension instead of the "dat" fallback.
		mimeToExtension.put("", "");


		extensionToMime = new HashMap<String, String>();
		extensionToMime.put("txt", "text/plain");
		extensionToMime.put("html", "text/html");
		// Overwritten later by the second "js" entry, so getMime("js") returns
		// application/javascript.
		extensionToMime.put("js", "text/javascript");
		extensionToMime.put("css", "text/css");
		extensionToMime.put("java", "text/x-java-source,java");
		extensionToMime.put("rtx", "text/richtext");
		extensionToMime.put("vcs", "text/x-vcalendar");
		extensionToMime.put("vcf", "text/x-vcard");
		extensionToMime.put("yaml", "text/yaml");
		// Only "jpg" is listed here, so getMime("jpeg") falls back to octet-stream; "csv" is
		// likewise absent.
		extensionToMime.put("jpg", "image/jpeg");
		extensionToMime.put("ico", "image/x-icon");
		extensionToMime.put("zip", "application/zip");
		// png maps to the standard image/png, not to the x-png form.
		extensionToMime.put("png", "image/png");
		extensionToMime.put("pdf", "application/pdf");
		extensionToMime.put("gif", "image/gif");
		extensionToMime.put("json", "application/json");
		extensionToMime.put("xml", "application/xml");
		extensionToMime.put("js", "application/javascript");
		extensionToMime.put("rar", "application/x-rar-compressed");
		extensionToMime.put("7z", "application/x-7z-compressed");
		extensionToMime.put("aac", "audio/x-aac");
		extensionToMime.put("apk", "application/vnd.android.package-archive");
		extensionToMime.put("jar", "application/java-archive");
		extensionToMime.put("m3u", "audio/x-mpegurl");
		extensionToMime.put("m4v", "video/x-m4v");
		extensionToMime.put("exe", "application/x-msdownload");
		extensionToMime.put("xls", "application/vnd.ms-excel");
		extensionToMime.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		extensionToMime.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		extensionToMime.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		extensionToMime.put("ppt", "application/vnd.ms-powerpoint");
		extensionToMime.put("wm", "video/x-ms-wm");
		extensionToMime.put("wma", "audio/x-ms-wma");
		extensionToMime.put("wmv", "video/x-ms-wmv");
		extensionToMime.put("doc", "application/msword");
		extensionToMime.put("wri", "application/x-mswrite");
		extensionToMime.put("mpeg", "video/mpeg");
		extensionToMime.put("svg", "image/svg+xml");
		extensionToMime.put("mp4", "video/mp4");
		// ogg is treated as video in both directions.
		extensionToMime.put("ogg", "video/ogg");
		extensionToMime.put("", "");

	}

	/**
	 * Parameters after ";" are removed before the lookup, for example "text/html; charset=UTF-8"
	 * becomes "text/html" and gives "html". Matching is case-sensitive, so "Text/HTML" gives
	 * "dat".
	 */
	public static String getExtension(String mime) {
		if (mime == null)
			return "dat";
		if (mime.contains(";"))
			mime = mime.substring(0, mime.indexOf(";")).trim();
		String ext = mimeToExtension.get(mime);

		if (ext == null) {
			return "dat";
		}
		return ext;
	}

	/**
	 * The extension must be given without a dot and in lower case; ".png" or "PNG" falls back to
	 * octet-stream, and so does null.
	 */
	public static String getMime(String extension) {
		String mime = extensionToMime.get(extension);
		if (mime == null) {
			return "application/octet-stream";
		}

		return mime;
	}
	
	/**
	 * Returns null for an unknown extension, so a caller can tell it apart from a real mapping.
	 */
	public static String getMimeOrNull(String extension) {
		return extensionToMime.get(extension);
	}

}
