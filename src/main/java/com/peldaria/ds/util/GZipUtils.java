/*
 * Gzip-compresses and decompresses whole byte arrays in memory, and checks whether the bytes at an
 * offset begin with the gzip magic number. zip and unzip print any IOException and return an empty
 * array instead of throwing, so callers see a zero-length result on failure.
 */
package com.peldaria.ds.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {

    private final static byte[] htmlSignature = "<html".getBytes();

    public static byte[] zip(byte[] data) {
        byte[] ret = new byte[0];
        try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length)) {
                try (GZIPOutputStream gzipOS = new GZIPOutputStream(bos)) {
                    gzipOS.write(data);
                    // Closing the gzip stream writes its trailer; reading bos before this would
                    // give an incomplete stream.
                    gzipOS.close();
                    ret = bos.toByteArray();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static boolean isCompressed(byte[] data, int offset) {
        boolean ret = false;
        if (data != null && data.length >= offset + 2) {
            // GZIP_MAGIC is stored low byte first, so the first byte must be 0x1f and the second
            // 0x8b.
            ret = (data[offset] == (byte) (GZIPInputStream.GZIP_MAGIC))
                    && (data[offset + 1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
        }
        return ret;
    }

    public static byte[] unzip(byte[] zippedData, int offset) {
        byte[] ret = new byte[0];
        try {
            // Decompression starts at offset, reads the rest of the array and copies the output in
            // 1024-byte steps.
            try (ByteArrayInputStream bis = new ByteArrayInputStream(zippedData, offset, zippedData.length - offset); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (GZIPInputStream gzipIS = new GZIPInputStream(bis)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = gzipIS.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    ret = bos.toByteArray();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
