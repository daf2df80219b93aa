/*
 * Stand-in for the app's back end, which can't be had: an HTTP server on 127.0.0.1, started in-process.
 * Any path (app_service/, v2/, app/index.php …) is dispatched on `service` (query or form field, any
 * case), else on the path ("getstudy_history.php"). Files in the records are served to anyone; other
 * requests need an account's user_id/salt (else errorcode 400) unless the service is open; unknown → 404.
 */
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

public final class StandInServer {
    private final Records records;
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Set<String> open = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer(Records records) {
        this.records = records;
        UserServices.install(this);
        StudyServices.install(this);
        PlanServices.install(this);
        FreeModeServices.install(this);
        AccountServices.install(this);
    }

    /** Starts a server with fresh records on an ephemeral port of 127.0.0.1. */
    public static StandInServer start() throws IOException {
        return start(new Records());
    }

    public static StandInServer start(Records records) throws IOException {
        StandInServer s = new StandInServer(records);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.http.setExecutor(s.pool = Executors.newCachedThreadPool());
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    public Records records() { return records; }

    /** Registers a service that needs the user_id/salt of an account (Request.account() is set). */
    public void register(String service, Service s) {
        services.put(service.toLowerCase(Locale.ROOT), s);
        open.remove(service.toLowerCase(Locale.ROOT));
    }

    /** Registers a service that answers without user_id/salt. */
    public void registerOpen(String service, Service s) {
        register(service, s);
        open.add(service.toLowerCase(Locale.ROOT));
    }

    /** Puts another service under this name, open or not as before; returns the one it replaces,
     *  which a test puts back when done. */
    public Service replace(String service, Service s) {
        return services.put(service.toLowerCase(Locale.ROOT), s);
    }

    /** Stores a file in the records; returns the URL it is served at (no user_id/salt needed). */
    public String publish(String path, String contentType, byte[] data) {
        records.putFile(path, contentType, data);
        return baseUrl() + Records.trimSlashes(path);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Failure f) {
            reply = Reply.fail(f.code, f.getMessage());
        } catch (Exception e) {
            reply = Reply.fail("500", "服务器出错: " + e);
        }
        try (ex; OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
            if (!head) out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod(), path = Records.trimSlashes(ex.getRequestURI().getPath());
        byte[] body = ex.getRequestBody().readAllBytes();
        Records.Blob file = records.file(path);
        if (file != null && (method.equals("GET") || method.equals("HEAD"))) {
            return new Reply(file.contentType(), file.data());
        }
        Request req = new Request(this, method, path, ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Content-Type"), body);
        String name = req.has("service") ? req.need("service") : path;
        String key = name.toLowerCase(Locale.ROOT);
        Service service = services.get(key);
        if (service == null || !open.contains(key)) {
            req.account = records.authenticate(req.query.get("user_id"), req.query.get("salt"));
            if (req.account == null) return Reply.fail("400", "您的账号已在其他设备登录");
        }
        if (service == null) return Reply.fail("404", "未知的服务 " + name);
        Object out = service.call(req);
        if (out instanceof Reply) return (Reply) out;
        if (out instanceof byte[]) return new Reply("application/octet-stream", (byte[]) out);
        return Reply.ok(out);
    }

    /** Stops taking connections, as when the network is down; online() takes them again on the same port. */
    public synchronized void offline() {
        InetSocketAddress address = http.getAddress();
        http.stop(0);
        offlineAddress = address;
    }

    private InetSocketAddress offlineAddress;

    public synchronized void online() throws IOException {
        http = HttpServer.create(offlineAddress, 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }
}
