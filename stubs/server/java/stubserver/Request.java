/*
 * Stand-in for the app's back end, which can't be had: a parsed request. params = query + form fields
 * (multipart or url-encoded; the query wins), files = multipart parts with a filename, account() = the
 * account of its user_id/salt (null for open services).
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

public final class Request {
    public record Part(String name, String filename, String contentType, byte[] data) {}

    public final String method, path;
    public final Map<String, String> query = new LinkedHashMap<>(), params = new LinkedHashMap<>();
    public final List<Part> files = new ArrayList<>();
    public final StandInServer server;
    Records.Account account;

    Request(StandInServer server, String method, String path, String rawQuery, String contentType, byte[] body) {
        this.server = server;
        this.method = method;
        this.path = path;
        parseUrlEncoded(rawQuery, query);
        params.putAll(query);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/") && headerParam(contentType, "boundary") != null) {
            parseMultipart(body, headerParam(contentType, "boundary"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    public Records records() { return server.records(); }
    public Records.Account account() { return account; }
    public String param(String name, String fallback) { return params.getOrDefault(name, fallback); }
    public boolean has(String name) { return !param(name, "").trim().isEmpty(); }

    /** The trimmed value of a field that must be present and non-empty; otherwise Failure 422. */
    public String need(String name) {
        if (!has(name)) throw new Failure("422", "缺少参数 " + name);
        return params.get(name).trim();
    }

    public void require(String... names) {
        for (String n : names) need(n);
    }

    public Part file(String name) {
        for (Part p : files) if (p.name().equals(name)) return p;
        return null;
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) into.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)),
                    eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static final Pattern PARAM = Pattern.compile("(?:^|;)\\s*([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))");

    /** A parameter of a header value: boundary of a Content-Type, name/filename of a Content-Disposition. */
    static String headerParam(String header, String key) {
        for (Matcher m = PARAM.matcher(header); m.find(); ) {
            if (m.group(1).equalsIgnoreCase(key)) return m.group(2) != null ? m.group(2) : m.group(3).trim();
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'}, blank = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
        while (pos >= 0 && pos + next.length + 1 < body.length && body[pos + next.length - 2] != '-') {
            int headStart = indexOf(body, crlf, pos) + 2, headEnd = indexOf(body, blank, headStart - 2);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (headStart < 2 || end < 0) return;
            String disposition = "", type = null;
            String head = new String(body, headStart, Math.max(0, headEnd - headStart), StandardCharsets.UTF_8);
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                String h = c < 0 ? "" : line.substring(0, c).trim();
                if (h.equalsIgnoreCase("content-disposition")) disposition = line.substring(c + 1).trim();
                if (h.equalsIgnoreCase("content-type")) type = line.substring(c + 1).trim();
            }
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            String name = headerParam(disposition, "name"), filename = headerParam(disposition, "filename");
            if (name != null && filename != null) files.add(new Part(name, filename, type, data));
            else if (name != null) params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
