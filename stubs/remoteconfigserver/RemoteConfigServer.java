// Stand-in for the remote config server: serves the system switches and templates of a data file
// over HTTP on a loopback port, signing and compressing its answers as the module expects.
package remoteconfigserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import cn.thinkingdata.core.utils.MessageDigestUtils;

import org.json.JSONObject;

public class RemoteConfigServer {
    private static final String SECRET = "thinkingdata-remote-config";
    /** How far a request's timestamp may be from this server's clock, in milliseconds. */
    private static final long MAX_CLOCK_SKEW = 10 * 60 * 1000L;

    /** The data file's apps by appid; a caller may add more before fetching. */
    public final JSONObject apps;
    /** The bodies of the template requests received, oldest first. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final AtomicLong lastUserId = new AtomicLong(System.currentTimeMillis() / 1000);
    private final HttpServer server;

    public RemoteConfigServer(int port, String dataFile) throws Exception {
        apps = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getJSONObject("apps");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/remote-config/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Properties remoteconfig.port (8090; 0 for a free one) and remoteconfig.data (the data file). */
    public static void main(String[] args) throws Exception {
        RemoteConfigServer server = new RemoteConfigServer(Integer.getInteger("remoteconfig.port", 8090),
                System.getProperty("remoteconfig.data", "stubs/remoteconfigserver/remote-config.json"));
        System.out.println("Remote config stand-in server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/v1/remote-config/config")) {
                JSONObject app = apps.optJSONObject(queryParameter(exchange, "appid"));
                JSONObject system = app == null ? null : app.optJSONObject("system");
                send(exchange, system == null ? "{}" : system.toString());
            } else if (path.equals("/v1/remote-config/get") || path.equals("/v1/remote-config/debug")) {
                send(exchange, template(exchange, path.endsWith("/debug")));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private String template(HttpExchange exchange, boolean debug) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (!MessageDigestUtils.calculateSHA256(exchange.getRequestHeaders().getFirst("timestamp") + body + SECRET).equals(sign)) {
            return failure(-101, "sign error");
        }
        JSONObject request = new JSONObject(body);
        received.add(request);
        if (Math.abs(System.currentTimeMillis() - Long.parseLong(exchange.getRequestHeaders().getFirst("timestamp"))) > MAX_CLOCK_SKEW) {
            return failure(-102, "timestamp expired");
        }
        JSONObject app = apps.optJSONObject(request.optString("appid"));
        if (app == null) {
            return failure(-1, "unknown app");
        }
        String code = request.optString("template_code");
        JSONObject template = app.getJSONObject("templates").optJSONObject(code.isEmpty() ? "default" : code);
        if (template == null) {
            return failure(-2, "unknown template");
        }
        if (debug && !template.optBoolean("debug")) {
            return failure(-202, "template is not in debug");
        }
        JSONObject data = new JSONObject();
        data.put("config", template.get("config"));
        data.put("type", template.get("type"));
        data.put("templateInfo", template.get("templateInfo"));
        data.put("localUserId", request.has("local_user_id") ? request.getLong("local_user_id") : lastUserId.incrementAndGet());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        String encoded = Base64.getEncoder().encodeToString(zipped.toByteArray());
        String timestamp = String.valueOf(System.currentTimeMillis());
        exchange.getResponseHeaders().add("timestamp", timestamp);
        exchange.getResponseHeaders().add("sign", MessageDigestUtils.calculateSHA256(timestamp + encoded + SECRET));
        return new JSONObject().put("code", 0).put("msg", "success").put("data", encoded).toString();
    }

    private static String failure(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
