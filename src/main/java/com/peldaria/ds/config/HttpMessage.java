/*
 * Base for HTTP messages: headers, first line, and a body kept either in memory (data from
 * dataOffset onward) or in a file under "history". toDisk and toMem move the body between the two
 * and then call the subclass hooks postProcessDisk and postProcessMem. A holder count
 * (increaseRequire and decreaseRequire) releases the body file and clears the fields once the last
 * holder lets go. Subclasses provide HAR export and the three hooks.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.MimeUtils;
import com.peldaria.ds.util.Pair;
import com.peldaria.ds.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;

import org.json.JSONObject;

public abstract class HttpMessage {

	public HeaderElements headers;

	public String firstLine;
	public String httpVersion;
	public int time;
	public byte[] data;
	/**
	 * Bytes in data before this index are not part of the body.
	 */
	public int dataOffset;
	protected static final File binaryFilesFolder = new File("history");

	/**
	 * A path for an empty body: no file is written for it, and it is never deleted.
	 */
	protected static final String empty = "history/empty";
	public String contentFile;
	public boolean isOnDisk;
	public boolean bandwithLimit;

	private int required;

	public boolean stillRequired() {
		return required > 0;
	}

	public synchronized void increaseRequire() {
		required++;
	}

	/**
	 * Disposes once the count drops to zero or below. Afterwards headers is null, so the message
	 * must not be used again.
	 */
	public synchronized void decreaseRequire() {
		required--;
		if (required > 0)
			return;
		dispose();
	}

	public void addHeader(String name, String value) {
		headers.addHeader(name, value);
	}

	public String getHeader(String hname) {
		return headers.getHeader(hname);
	}

	/**
	 * Lines end with "\n" rather than CRLF, and every header, including Content-Length, is
	 * included.
	 */
	public String recreateHeader() {
		StringBuilder sb = new StringBuilder(firstLine).append("\n");
		for (Pair<String, String> p : headers.headers) {
			sb.append(p.first).append(": ").append(p.second).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Loads the body first. With offset 0 it returns data itself; otherwise it copies the tail, so
	 * 10 bytes at offset 4 give 6 bytes.
	 */
	public byte[] getCleanData() throws Exception {
		toMem();
		if (dataOffset == 0)
			return data;
		ByteArrayOutputStream os = new ByteArrayOutputStream(data.length - dataOffset);
		os.write(data, dataOffset, data.length - dataOffset);
		return os.toByteArray();
	}

	public synchronized void toDisk() throws Exception {
		if (isOnDisk)
			return;
		if (data == null || data.length - dataOffset == 0) {
			contentFile = empty;
		} else {
			String ext = null;
			if (headers.contentType != null)
				ext = MimeUtils.getExtension(headers.contentType.first);
			if (ext == null)
				ext = ".dat";
			else
				ext = "." + ext;
			// createTempFile picks a unique name inside binaryFilesFolder with the chosen suffix.
			File f = File.createTempFile("data", ext, binaryFilesFolder);
			try (FileOutputStream fis = new FileOutputStream(f)) {
				fis.write(data, dataOffset, data.length - dataOffset);
			}
			data = null;
			dataOffset = 0;
			// The stored path always uses "/", whatever the platform separator is.
			contentFile = f.getPath().replace(File.separator, "/");
		}
		// marked on disk only once the body is there, so a failed write leaves it in memory
		isOnDisk = true;
		postProcessDisk();
	}

	/**
	 * Needs the body in memory and decodes it with the platform default charset.
	 */
	public String getDataString() {
		return new String(data, dataOffset, data.length - dataOffset);
	}

	abstract public JSONObject toHAR(HashSet<String> domains) throws Exception;

	/**
	 * Deletes the body file unless it is the shared empty path.
	 */
	private void dispose() {
		if (isOnDisk && !empty.equals(contentFile))
			new File(contentFile).delete();
		contentFile = null;
		headers = null;
		httpVersion = null;
		time = 0;
		dataOffset = 0;
		data = null;
		postProcessDispose();
	}

	public abstract void postProcessDispose();

	/**
	 * The file is deleted after reading, so afterwards the body lives only in data, starting at
	 * offset 0.
	 */
	synchronized public void toMem() throws Exception {
		if (!isOnDisk)
			return;
		isOnDisk = false;
		dataOffset = 0;
		if (!empty.equals(contentFile)) {
			data = StreamUtils.readBynaryStream(new FileInputStream(contentFile));
			new File(contentFile).delete();
		} else
			data = new byte[0];
		contentFile = null;
		postProcessMem();
	}

	public abstract void postProcessDisk() throws Exception;

	public abstract void postProcessMem() throws Exception;

	/**
	 * Reads the same header that HeaderElements.streamOut checks.
	 */
	public boolean close() {
		for (Pair<String, String> p : headers.headers)
			if (p.first.equalsIgnoreCase("Connection"))
				return p.second.equalsIgnoreCase("close");
		return false;
	}

}
