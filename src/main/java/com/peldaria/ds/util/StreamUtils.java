/*
 * Reads a whole stream into bytes or a platform-charset string, or copies one stream into another,
 * using 1024-byte chunks.
 */
package com.peldaria.ds.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	
	public static String readStream(String resource) throws Exception {
		// A missing resource yields a null stream, so reading it throws NullPointerException.
		return readStream(StreamUtils.class.getClassLoader().getResourceAsStream(resource));
	}
	public static String readStream(File file) throws Exception {
		return readStream(new FileInputStream(file));
	}
	
	public static byte[] readBynaryStream(InputStream is) throws Exception {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		byte data[] = new byte[1024];
		int size;
		// read returns -1 only at the end of the stream, so a zero-byte read just loops again.
		while ((size=is.read(data))>=0)
			sb.write(data, 0, size);
		is.close();
		return sb.toByteArray();
	}
	
	/**
	 * The whole stream is decoded at once with the platform charset, so a multibyte character
	 * split across two reads still decodes whole.
	 */
	public static String readStream(InputStream is) throws Exception {
		return new String(readBynaryStream(is));
	}
	
	/**
	 * Returns the number of bytes copied; both streams are closed even when a read or write
	 * throws.
	 */
	public static int streamAndClose(InputStream is, OutputStream os) throws Exception {
		int total = 0;
		byte data[] = new byte[1024];
		int size;
		try {
			while ((size=is.read(data))>=0) {
				total += size;
				os.write(data, 0, size);
			}
		} finally {
			is.close();
			os.close();
		}
		return total;
	}
	
}
