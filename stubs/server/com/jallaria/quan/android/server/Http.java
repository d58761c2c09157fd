// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * HTTP/1.1 on one connection: request heads, bodies (Content-Length or chunked, gzip),
 * form-urlencoded and multipart fields, responses.
 */
final class Http {
    private Http() {
    }

    static final class Head {
        String method;
        String target;
        /** header names in lower case */
        final Map<String, String> headers = new LinkedHashMap<>();

        String header(String name) {
            String v = headers.get(name);
            return v == null ? "" : v;
        }
    }

    /** One line without CRLF, read byte by byte (nothing is read past it); null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        // The line is decoded as UTF-8, whereas HTTP/1.1 treats the bytes of request lines and
        // headers as ISO-8859-1; the two agree only on ASCII.
        return line.toString(StandardCharsets.UTF_8);
    }

    /** The request line and headers; null when the client closed the connection. */
    static Head readHead(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Head head = new Head();
        head.method = parts[0].toUpperCase(Locale.ROOT);
        head.target = parts[1];
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // A repeated header keeps only its last value here, where HTTP/1.1 lets a repeated
                // field be read as its values joined by commas; a line without a colon is dropped.
                head.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        return head;
    }

    static byte[] readBody(InputStream in, Head head) throws IOException {
        byte[] body;
        if (head.header("transfer-encoding").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && !size.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                all.write(readFully(in, n));
                readLine(in);
            }
            body = all.toByteArray();
        } else {
            String len = head.header("content-length");
            body = len.isEmpty() ? new byte[0] : readFully(in, Integer.parseInt(len));
        }
        if (head.header("content-encoding").toLowerCase(Locale.ROOT).contains("gzip") && body.length > 0) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        return body;
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("body ended after " + off + " of " + n + " bytes");
            }
            off += r;
        }
        return b;
    }

    /** a=1&b=x%20y into the map (later fields win) */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts into the fields, the part named "file" (or any file part) into req.file */
    static void parseMultipart(byte[] body, String contentType, Req req) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            // The parameter name is matched case-sensitively here, while MIME parameter names are
            // case-insensitive, so "Boundary=" leaves the boundary null and no parts are read.
            if (p.startsWith("boundary=")) {
                boundary = p.substring(9);
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // Exactly two bytes are stepped over as the boundary's line end without being checked,
            // whereas the multipart format also allows spaces or tabs before that CRLF.
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            String partHead = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the boundary
            byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = null;
            String fileName = null;
            String type = "application/octet-stream";
            for (String line : partHead.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (fileName != null) {
                if (req.file == null || "file".equals(name)) {
                    req.file = data;
                    req.fileName = fileName;
                    req.fileType = type;
                }
            } else if (name != null) {
                req.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void respond(OutputStream out, int status, String reason, String contentType, byte[] body,
                        boolean close) throws IOException {
        respond(out, status, reason, contentType, "", body, close);
    }

    /** extraHead: more header lines, each ending in CRLF */
    static void respond(OutputStream out, int status, String reason, String contentType, String extraHead,
                        byte[] body, boolean close) throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n" + extraHead
                + "Content-Length: " + body.length + "\r\n"
                + (close ? "Connection: close\r\n" : "")
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
