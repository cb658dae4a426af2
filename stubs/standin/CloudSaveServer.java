/*
 * Stand-in for the cloud archive service at https://storage.cloudsave.example/archives/<action>
 * (com.zenratra.storage RequestHelper): protobuf over HTTPS, mounted on /archives/ by
 * StandinServers. It keeps the archives per user and bundle id and answers fetch (the keys asked
 * for, or all), save (adds or replaces the archives sent) and delete (the keys named, or all).
 * Requests without an X-AppKey header get 401, without a user id 400.
 */
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zenratra.storage.r.Storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CloudSaveServer implements HttpHandler {
    /** user id and bundle id -> archives */
    private final Map<String, Map<String, ByteString>> store = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String appKey = exchange.getRequestHeaders().getFirst("X-AppKey");
            String action = exchange.getRequestURI().getPath().substring("/archives/".length());
            int code = 200;
            byte[] answer = new byte[0];
            if (appKey == null || appKey.isEmpty()) {
                code = 401;
            } else {
                try {
                    synchronized (this) {
                        answer = answer(action, body);
                    }
                    if (answer == null) code = 404;
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    code = 400;
                    answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                }
            }
            if (answer == null) answer = new byte[0];
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) exchange.getResponseBody().write(answer);
        } finally {
            exchange.close();
        }
    }

    /** The answer's body, or null for an unknown action. */
    private byte[] answer(String action, byte[] body) throws InvalidProtocolBufferException {
        switch (action) {
            case "fetch": {
                Storage.StorageFetchRequest req = Storage.StorageFetchRequest.parseFrom(body);
                Map<String, ByteString> archives = archives(req.getUserId(), req.getBundleId());
                Storage.StorageFetchResponse.Builder res = Storage.StorageFetchResponse.newBuilder();
                System.out.println("[cloud] fetch " + req.getUserId() + " " + req.getArchiveKeysList());
                if (req.getArchiveKeysCount() == 0) {
                    res.putAllArchive(archives);
                } else {
                    for (String key : req.getArchiveKeysList()) {
                        if (archives.containsKey(key)) res.putArchive(key, archives.get(key));
                    }
                }
                return res.build().toByteArray();
            }
            case "save": {
                Storage.StorageSaveRequest req = Storage.StorageSaveRequest.parseFrom(body);
                archives(req.getUserId(), req.getBundleId()).putAll(req.getArchiveMap());
                System.out.println("[cloud] save " + req.getUserId() + " " + new java.util.TreeSet<>(req.getArchiveMap().keySet()));
                return new byte[0];
            }
            case "delete": {
                Storage.StorageDeleteRequest req = Storage.StorageDeleteRequest.parseFrom(body);
                Map<String, ByteString> archives = archives(req.getUserId(), req.getBundleId());
                List<String> keys = req.getArchiveKeysList();
                System.out.println("[cloud] delete " + req.getUserId() + " " + keys);
                if (keys.isEmpty()) archives.clear();
                else archives.keySet().removeAll(keys);
                return new byte[0];
            }
            default:
                return null;
        }
    }

    private Map<String, ByteString> archives(String userId, String bundleId) {
        if (userId.isEmpty()) throw new IllegalArgumentException("user id required");
        return store.computeIfAbsent(userId + '\n' + bundleId, k -> new HashMap<>());
    }
}
