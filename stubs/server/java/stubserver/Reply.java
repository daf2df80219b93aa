/*
 * Stand-in for the app's back end, which can't be had: a reply, JSON text (UTF-8) or raw bytes.
 * Failures carry both "errorcode" and "error"; nulls are never written.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create(); // leaves nulls out

    public final String contentType;
    public final byte[] body;
    public final int status;

    public Reply(String contentType, byte[] body) {
        this(200, contentType, body);
    }

    /** A reply with another HTTP status, e.g. 500 as from a server that fails. */
    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply ok(Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "true");
        m.put("result", result);
        return json(m);
    }

    public static Reply fail(String errorcode, String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "false");
        m.put("errorcode", errorcode);
        m.put("error", error == null ? "" : error);
        return json(m);
    }

    public static Reply json(Object whole) {
        return new Reply("application/json; charset=utf-8", GSON.toJson(whole).getBytes(StandardCharsets.UTF_8));
    }
}
