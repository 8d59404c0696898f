/*
 * Reads one HTTP message from a stream into memory and writes byte data out with optional
 * throttling. getHTTPData calls streamHTTPData, which copies the header lines with Accept-Encoding
 * rewritten to gzip, then the body. The body is framed by Content-Length or chunked encoding, or,
 * for a Connection: close response without a length, read to end of stream. Both throttling
 * methods share one atomic count of transfers in progress, so each sleep grows with the number of
 * concurrent transfers.
 */
package com.peldaria.ds.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpStreamHandler {

    private static final String ContentLength = "content-length";
    private static final String AcceptEncoding = "accept-encoding";
    private static final String TransferEncoding = "transfer-encoding";
    private static final String Connection = "connection";

    /**
     * Counts throttled transfers in progress; it is raised on entry and lowered in finally, so an
     * exception does not leave it raised.
     */
    private static final AtomicInteger totalConnections = new AtomicInteger();
    
    /**
     * Writes length bytes from dataOffset in pieces of up to 2048 bytes. When limited, it sleeps
     * piece × active transfers / bytesPerMSec ms after each piece: 2048 bytes, 2 transfers and 64
     * bytes/ms give 64 ms.
     */
    public static void streamWithBandwithLimit(boolean bandwithLimit,OutputStream os,byte[] data,int length,int dataOffset)throws Exception{
        int toWrite;
        try {
            if (bandwithLimit){
                totalConnections.incrementAndGet();
            }
            while (length != 0) {
                toWrite = Integer.min(length, 2048);
                os.write(data, dataOffset, toWrite);
                dataOffset += toWrite;
                length -= toWrite;
                if (bandwithLimit && NetworkEmulation.bytesPerMSec > 0){
                    Thread.sleep(toWrite*totalConnections.get()/NetworkEmulation.bytesPerMSec);
                }
            }     
        }finally {
            if (bandwithLimit) totalConnections.decrementAndGet();
        }
    }
    
    /**
     * Applies the same delay for length bytes in one sleep, counting itself as a transfer while it
     * lasts; nothing is written.
     */
    public static void simualteBandwith(int length) throws Exception{
        try {
            totalConnections.incrementAndGet();
            if (NetworkEmulation.bytesPerMSec > 0){
                Thread.sleep(length*totalConnections.get()/NetworkEmulation.bytesPerMSec);
            }
        }finally {
            totalConnections.decrementAndGet();
        }
    }

    /**
     * Returns an empty array when the stream is already at its end, which HeaderExtractor treats
     * as a closed connection.
     */
    public static byte[] getHTTPData(InputStream in) throws Exception {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        streamHTTPData(in, bs);
        return bs.toByteArray();
    }

    private static int streamHTTPData(InputStream in, ByteArrayOutputStream out) throws Exception {
        String data;
        StringBuilder header = new StringBuilder("");

        int contentLength = 0;
        int pos, byteCount = 0;

        boolean chunked, contentLengthFound;
        boolean close = false;
        data = readLine(in);
        String firstLine = data;
        contentLengthFound = false;
        if (data == null) {
            return 0;
        }
        header.append(data).append("\r\n");
        int rc = 0;
        pos = data.indexOf(" ");
        // rc takes the status code from a response line such as "HTTP/1.1 200 OK"; a value that is
        // not a number is printed and leaves 0.
        if (data.toLowerCase().startsWith("http") && pos >= 0 && data.indexOf(" ", pos + 1) >= 0) {
            String rcString = data.substring(pos + 1, data.indexOf(" ", pos + 1));
            try {
                rc = Integer.parseInt(rcString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String headerLowercase;
        chunked = false;
        while ((data = readLine(in)) != null && data.length() != 0) {
            headerLowercase = data.toLowerCase().trim();

            if (headerLowercase.startsWith(AcceptEncoding)) {
                // Any Accept-Encoding header is replaced, so the peer is offered gzip only.
                data = "Accept-Encoding: gzip";
            }
            header.append(data).append("\r\n");

            if (headerLowercase.startsWith(ContentLength)) {
                contentLengthFound = true;
                pos = headerLowercase.indexOf(ContentLength);
                if (pos >= 0) {
                    contentLength = Integer.parseInt(data.substring(data.indexOf(":") + 1).trim());
                }
            }

            if (headerLowercase.startsWith(TransferEncoding)) {
                chunked = (headerLowercase.contains("chunked"));
            }

            // Connection: close counts only for a response, since a request line does not start
            // with HTTP/1.
            if (headerLowercase.startsWith(Connection) && firstLine.startsWith("HTTP/1.")) {
                close = headerLowercase.contains("close");
            }
        }
        header.append("\r\n");
        // ISO-8859-1 turns each char back into one byte, so header.length() equals the byte count,
        // matching how readLine turned bytes into chars.
        out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1), 0, header.length());

        // With no length and no chunking, a Connection: close response without Content-Length is
        // read to end of stream; any other message, such as a GET request or Content-Length: 0,
        // has no body.
        if (contentLength == 0 && !chunked) {
            if (close && !contentLengthFound) {
                int bytesIn;
                byte[] buf = new byte[4096];
                bytesIn = in.read(buf, 0, buf.length);
                while (bytesIn > 0) {
                    out.write(buf, 0, bytesIn);
                    byteCount += bytesIn;
                    bytesIn = in.read(buf, 0, buf.length);
                }
            }
            out.flush();
            return header.length() + byteCount;
        }

        if (chunked) {
            proccessChuncked(in, out);
        } else {
            int bytesIn = 0;
            if (contentLength > 0) {
                byte[] buf = new byte[4096];
                // Each read is capped at the bytes still owed, so data past the body stays in the
                // stream; an early end of stream stops the loop short.
                while (byteCount < contentLength && (bytesIn = in.read(buf, 0, Math.min(buf.length, contentLength - byteCount))) > 0) {
                    out.write(buf, 0, bytesIn);
                    byteCount += bytesIn;
                }
            }
        }
        out.flush();
        return header.length() + byteCount;
    }

    /**
     * Unlike HeaderExtractor.proccessChuncked, this keeps the chunk framing, so out still holds
     * chunked data. A missing or empty size line ends the body with a written "0\r\n\r\n".
     */
    public static void proccessChuncked(InputStream is, OutputStream os) throws Exception {
        byte[] temp;
        int i, j, count;
        String str;
        do {
            str = readLine(is);
            if (str == null || str.isEmpty()) {
                os.write("0\r\n\r\n".getBytes());
                return;
            }
            os.write((str + "\r\n").getBytes());
            count = Integer.parseInt(str, 16);
            if (count < 0) {
                throw new IOException("Invalid chunk size: " + str);
            }
            i = count;
            temp = new byte[Math.min(1024, i)];
            j = 0;
            while (j < count) {
                i = is.read(temp, 0, Math.min(1024, count - j));
                if (i == -1) {
                    throw new EOFException("Unexpected end of chunked data");
                }
                os.write(temp, 0, i);
                j += i;
            }
            // Read empty line
            os.write("\r\n".getBytes());
            readLine(is);
        } while (count != 0);
    }

    /**
     * Reads bytes as ISO-8859-1 chars until CR, LF or end of stream, and discards one more byte
     * after a CR. Returns null only when the stream ends before any byte, and an empty string for
     * a blank line.
     */
    protected static String readLine(InputStream in) throws Exception {
        StringBuilder data = new StringBuilder("");
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c >= 0 && c != '\r' && c != '\n') {
            data.append((char) c);
            c = in.read();
        }
        if (c == '\r') {
            in.read();
        }
        return data.toString();
    }
}
