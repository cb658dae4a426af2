/*
 * Stand-in for the EAS event collector (ServerConfig.trackUrls / checkUrls, mounted at /track/ by
 * StandinServers). Uploads ("seconds#signature#data" to /track/v2/<appid> or /track/test/<appid>)
 * are accepted only when the signature is the MD5 hex of data; data (gzip + Base64) is decoded
 * and each batch is kept, printed, and readable by tests. /track/check?appid=.. serves the app
 * config set with setConfig (else {"enabled":1}).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectorServer implements HttpHandler {
    /** One accepted upload: user rows ("u") and events ("e") as the client sent them. */
    public static final class Batch {
        public final String appId;
        public final long sentAt;
        public final JSONArray users;
        public final JSONArray events;

        Batch(String appId, long sentAt, JSONObject payload) {
            this.appId = appId;
            this.sentAt = sentAt;
            this.users = payload.optJSONArray("u") != null ? payload.optJSONArray("u") : new JSONArray();
            this.events = payload.optJSONArray("e") != null ? payload.optJSONArray("e") : new JSONArray();
        }
    }

    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final List<Batch> batches = new CopyOnWriteArrayList<>();
    private volatile int failNext;
    private volatile int failed;

    public void setConfig(String appId, String json) {
        configs.put(appId, json);
    }

    /** The next n uploads are answered 503 and not kept. */
    public void failNext(int n) {
        failNext = n;
    }

    /** Uploads refused so far (bad signature or failNext). */
    public int failed() {
        return failed;
    }

    public List<Batch> batches() {
        return new ArrayList<>(batches);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        int code = 200;
        String answer = "{\"code\":0}";
        try {
            if (path.equals("/track/check")) {
                String query = ex.getRequestURI().getQuery();
                String appId = query != null && query.startsWith("appid=") ? query.substring(6) : "";
                answer = configs.getOrDefault(appId, "{\"enabled\":1}");
            } else {
                String[] parts = new String(body, StandardCharsets.UTF_8).split("#", 3);
                if (failNext > 0) {
                    failNext--;
                    failed++;
                    code = 503;
                } else if (parts.length != 3 || !HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                        .digest(parts[2].getBytes(StandardCharsets.UTF_8))).equals(parts[1])) {
                    failed++;
                    code = 403;
                    answer = "{\"code\":1,\"msg\":\"bad signature\"}";
                } else {
                    String json = parts[2].startsWith("{") ? parts[2] : new String(new GZIPInputStream(
                            new ByteArrayInputStream(Base64.getDecoder().decode(parts[2]))).readAllBytes(), StandardCharsets.UTF_8);
                    Batch batch = new Batch(path.substring(path.lastIndexOf('/') + 1), Long.parseLong(parts[0]), new JSONObject(json));
                    batches.add(batch);
                    System.out.println("[collector] " + batch.appId + " users=" + batch.users + " events=" + batch.events);
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"code\":2,\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
