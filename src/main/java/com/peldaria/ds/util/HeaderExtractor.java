/*
 * Parses raw HTTP messages held in byte arrays into HttpRequest and HttpResponse objects. Both
 * parsers find the blank line that ends the header block, split off the first line and pass the
 * remaining lines to getHeaderElements. That method keeps only headers accepted by
 * HttpHeaders.broadcastHeader, moves the _ds_session cookie into the session field and reads the
 * ds3api flag. A chunked body is decoded into a new array with offset 0; any other body stays in
 * the original array, starting just after the header. Request bodies go to a setter chosen by
 * content type.
 */
package com.peldaria.ds.util;

import com.peldaria.ds.config.HeaderElements;
import com.peldaria.ds.config.HttpHeaders;
import com.peldaria.ds.config.HttpRequest;
import com.peldaria.ds.config.HttpResponse;
import com.peldaria.ds.config.HttpResponses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HeaderExtractor {

    public static final String dsSession = "_ds_session";

    /**
     * A zero-length read means the peer closed the connection, and getHttpRequest returns null in
     * that case.
     */
    public static boolean isCloseRequest(byte[] request) {
        return request.length == 0;

    }

    /**
     * Returns the index of the CR that starts the first CRLFCRLF, or length minus 4 when none is
     * found. If the terminator sits exactly in the last four bytes, that fallback value is still
     * its position.
     */
    private static int findEndOfHeader(byte[] data) {
        int size = data.length - 4;
        try {
            for (int i = 0; i < size; i++) {
                if (data[i] == '\r'
                        && data[i + 1] == '\n'
                        && data[i + 2] == '\r'
                        && data[i + 3] == '\n') {
                    return i;
                }
            }
        } catch (Exception e) {
            System.out.println("HeaderExtractor findEndOfHeader error:" + e.getMessage() + "    data:" + data.toString());
        }
        return size;
    }

    /**
     * Same search within [init, init+size). A CRLF right at init means an empty header block and
     * is reported as init-2, so adding 2 in getHeader gives init; with no terminator the result is
     * init+size-4.
     */
    private static int findEndOfHeader(byte[] data, int init, int size) {
        size += (init - 4);
        if (data[init] == '\r' && data[init + 1] == '\n') {
            return init - 2;
        }
        for (int i = init; i < size; i++) {
            if (data[i] == '\r'
                    && data[i + 1] == '\n'
                    && data[i + 2] == '\r'
                    && data[i + 3] == '\n') {
                return i;
            }
        }
        return size;
    }

    public static String getHeader(byte[] request) {
        int originalHeaderSize = findEndOfHeader(request);
        // The +2 keeps the CRLF that ends the last header line: for "GET / HTTP/1.1\r\nHost:
        // a\r\n\r\n" the end is 23 and the string covers 25 bytes.
        return new String(request, 0, originalHeaderSize + 2);
    }

    public static String getHeader(byte[] request, int init, int size) {
        int originalHeaderSize = findEndOfHeader(request, init, size);
        // The length is measured from init, so the string runs from init through the CRLF of the
        // last header line.
        return new String(request, init, originalHeaderSize + 2 - init);
    }

    public static HttpRequest getHttpRequest(InputStream clientIn, boolean https) throws Exception {
        // The timestamp is taken before the blocking read, so it marks when waiting for the
        // request began.
        long timestamp = System.currentTimeMillis();
        byte[] data = HttpStreamHandler.getHTTPData(clientIn);
        if (isCloseRequest(data)) {
            return null;
        }

        return getRequest(data, https, timestamp);
    }

    public static HttpResponse getResponse(byte[] response, int time) throws Exception {
        String header;
        if ((response == null) || (response.length == 0)) {
            System.out.println("Broken Response. Null or empty.");
            return HttpResponses.close();
        }
        // headerSize first marks the terminator, then moves past its four bytes to the start of
        // the body.
        int pos, headerSize = findEndOfHeader(response);
        header = new String(response, 0, headerSize);
        headerSize += 4;
        // header stops before the final CRLF, so a response with a status line and no header lines
        // has no CRLF here and becomes the close response.
        pos = header.indexOf("\r\n");
        if (pos == -1) {
            System.out.println("Broken Response");
            System.out.println(new String(response));
            return HttpResponses.close();
        }
        String firstLine = header.substring(0, pos);
        HttpResponse httpResponse = new HttpResponse(firstLine, time);
        HeaderElements headerElements = getHeaderElements(header.substring(pos + 2));
        httpResponse.headers = headerElements;
        // Content-Security-Policy is removed from every parsed response.
        httpResponse.headers.removeHeader("Content-Security-Policy");

        // The decoded body is no longer chunked, so Transfer-Encoding is removed and the data
        // starts at 0; an unchunked body is read from the original array at headerSize.
        if (headerElements.isChucked()) {
            httpResponse.data = clearChunckedData(response, headerSize, response.length - headerSize);
            httpResponse.headers.removeHeader("Transfer-Encoding");
            httpResponse.dataOffset = 0;
        } else {
            httpResponse.data = response;
            httpResponse.dataOffset = headerSize;
        }

        return httpResponse;
    }

    public static HttpRequest getRequest(byte[] data, boolean https, long timestamp) throws Exception {
        int pos2, size = findEndOfHeader(data);
        String request = new String(data, 0, size);
        size += 4;

        if (!request.contains("\n")) {
            System.out.println("Interesting request " + request);
        }

        pos2 = request.indexOf("\r\n");
        if (pos2 == -1) {
            return null;
        }
        String requestLine = request.substring(0, pos2);
        if (!requestLine.contains(" ")) {
            System.out.println("Interesting line " + requestLine);
            return null;
        }
        // request begins with requestLine, so its first space also ends the method, e.g. "POST"
        // from "POST /x HTTP/1.1".
        String method = requestLine.substring(0, request.indexOf(" "));

        HeaderElements headerElements = getHeaderElements(request.substring(pos2 + 2));
        String hostData = headerElements.getHeader("Host");
        HttpRequest httpRequest = new HttpRequest(requestLine, hostData, https);
        httpRequest.timestamp = timestamp;
        httpRequest.headers = headerElements;

        // Only these methods get a parsed body; DELETE is matched case-insensitively, the others
        // exactly.
        if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method) || "DELETE".equalsIgnoreCase(method)) {
            // Bytes after the header with no Content-Type are treated as URL-encoded form data in
            // UTF-8.
            if (headerElements.contentType == null && size != data.length) {
                headerElements.contentType = new Pair<String, String>("application/x-www-form-urlencoded", "UTF-8");
            }
            Pair<String, String> contentType = headerElements.contentType;
            if (contentType != null) {
                byte[] body;
                int offset;
                // As with responses, a chunked body is decoded into a new array read from offset
                // 0.
                if (headerElements.isChucked()) {
                    body = clearChunk(data, size, data.length - size);
                    httpRequest.headers.removeHeader("Transfer-Encoding");
                    offset = 0;
                } else {
                    body = data;
                    offset = size;
                }
                // Form data must match exactly, while the other types only need a matching prefix;
                // any other type is stored as binary.
                if (contentType.first.equals("application/x-www-form-urlencoded")) {
                    httpRequest.setFormData(body, offset);
                } else if (contentType.first.startsWith("multipart/form-data")) {
                    httpRequest.setMultipart(contentType.second, body, offset);
                } else if (contentType.first.startsWith("application/json")) {
                    httpRequest.setJSON(body, offset);
                } else if (contentType.first.startsWith("text/plain")) {
                    httpRequest.setPlainText(body, offset);
                } else {
                    httpRequest.setBinary(body, offset);
                }
            }
        }

        return httpRequest;
    }

    /**
     * Writes two lowercase hex digits per byte over [offset, offset+size); bytes {0x0a, 0xff} give
     * "0aff".
     */
    public static String toHexString(byte[] ba, int offset, int size) {
        StringBuilder str = new StringBuilder();
        size += offset;
        for (int i = offset; i < size; i++) {
            str.append(String.format("%02x", ba[i]));
        }
        return str.toString();
    }

    public static String toHexString(byte[] ba) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < ba.length; i++) {
            str.append(String.format("%02x", ba[i]));
        }
        return str.toString();
    }

    /**
     * Decodes the chunked body in [offset, offset+size) into plain bytes through proccessChuncked.
     */
    public static byte[] clearChunk(byte[] response, int offset, int size) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(response, offset, size);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        proccessChuncked(bis, bos);
        return bos.toByteArray();
    }

    /**
     * Same decoding as clearChunk; getResponse calls this one and getRequest calls clearChunk.
     */
    public static byte[] clearChunckedData(byte[] data, int init, int size) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(data, init, size);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        proccessChuncked(bis, bos);
        return bos.toByteArray();
    }

    /**
     * Each chunk is a hex size line, that many bytes copied to os, then one line read and
     * discarded. A size of 0 ends the loop after that line. A size line that is null or not plain
     * hex makes parseInt throw NumberFormatException.
     */
    public static void proccessChuncked(InputStream is, OutputStream os) throws Exception {
        int count;
        String str;
        do {
            str = HttpStreamHandler.readLine(is);
            // For example, the size line "1a" copies 26 bytes.
            count = Integer.parseInt(str, 16);
            if (count < 0) {
                throw new IOException("Invalid chunk size: " + str);
            }
            int bytesIn = count;
            while (bytesIn > 0) {
                int b = is.read();
                if (b == -1) {
                    throw new EOFException("Unexpected end of chunked data");
                }
                os.write(b);
                bytesIn--;
            }
            // Read empty line
            HttpStreamHandler.readLine(is);
        } while (count != 0);
    }

    /**
     * Checks case-insensitively whether the first seven bytes spell connect, so "CONNECT host:443
     * ..." gives true.
     */
    public boolean isConnect(byte[] data) {
        if (data.length < 7) {
            return false;
        }
        return new String(data, 0, 7).toLowerCase().startsWith("connect");
    }

    /**
     * Takes a full header line and drops everything up to the first colon. Multipart values are
     * returned whole, paired with the boundary with any quotes removed. Values with charset= give
     * the type and charset, so "Content-Type: text/html; charset=utf-8" yields ("text/html",
     * "utf-8"). Any other value is paired with UTF-8.
     */
    public static Pair<String, String> getContentType(String parameter) {
        Pair<String, String> contentType;
        parameter = parameter.substring(parameter.indexOf(":") + 1).trim();
        if (parameter.startsWith("multipart/form-data")) {
            String boundary = parameter.substring(parameter.indexOf("boundary=") + "boundary=".length());
            if (boundary.startsWith("\"") && boundary.endsWith("\"") && (boundary.length() > 1)) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            contentType = new Pair<String, String>(parameter, boundary);
        } else if (parameter.contains("charset=")) {
            String paramType = parameter.substring(0, parameter.indexOf("charset=")).replace(";", "").trim();
            String charset = parameter.substring(parameter.indexOf("charset=") + "charset=".length());
            if (charset.contains(";")) {
                charset = charset.substring(0, charset.indexOf(";")).trim();
            }
            contentType = new Pair<String, String>(paramType, charset);
        } else {
            String mimeType = parameter.substring(parameter.indexOf(":") + 1).trim();
            contentType = new Pair<String, String>(mimeType, "UTF-8");
        }
        return contentType;
    }

    /**
     * Header lines are split on CRLF, and each line is checked against both the cookie branch and
     * the ds3api check below.
     */
    public static HeaderElements getHeaderElements(String data) {
        HeaderElements elements = new HeaderElements();
        String name;
        String[] parameters = data.split("\r\n");
        for (String parameter : parameters) {
            String paramLowerCase = parameter.toLowerCase();
            // Any line starting with cookie, in any case, takes this branch. "a=1; _ds_session=s;
            // b=2" sets session to s and keeps "a=1; b=2;"; a _ds_session value of the literal
            // text null is skipped.
            if (paramLowerCase.startsWith("cookie")) {
                StringBuilder sendCookies = new StringBuilder();
                String cookieHeader = parameter.substring(parameter.indexOf(":") + 1);
                for (String cookiePair : cookieHeader.split(";")) {
                    int eqIndex = cookiePair.indexOf("=");
                    if (eqIndex != -1) {
                        String cookieName = cookiePair.substring(0, eqIndex).trim();
                        if (dsSession.equals(cookieName)) {
                            String cookieValue = cookiePair.substring(eqIndex + 1).trim();
                            if ("null".equals(cookieValue)) {
                                continue;
                            }
                            elements.session = cookieValue;
                        } else {
                            sendCookies.append(cookiePair).append(";");
                        }
                    } else {
                        sendCookies.append(cookiePair).append(";");
                    }
                }
                String cookie = sendCookies.toString().trim();
                // The Cookie header is dropped when the session cookie was the only cookie.
                if (!cookie.isEmpty()) {
                    elements.addHeader("Cookie", cookie);
                }
            } else if (parameter.contains(":")) {
                name = parameter.substring(0, parameter.indexOf(":"));
                String value = parameter.substring(parameter.indexOf(":") + 1).trim();
                if (HttpHeaders.broadcastHeader(name)) {
                    elements.addHeader(name, value);
                }
            }
            // ds3api is read whether or not broadcastHeader kept the header; any value other than
            // true, in any case, gives false.
            if (paramLowerCase.startsWith("ds3api")) {
                String ds3api = parameter.substring(parameter.indexOf(":") + 1).trim();
                boolean api;
                try {
                    api=Boolean.parseBoolean(ds3api);
                }catch(Exception e){
                    api=false;
                }
                elements.apiAction = api;
            }
            
        }
        return elements;
    }

}
