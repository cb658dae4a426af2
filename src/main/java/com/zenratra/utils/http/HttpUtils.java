/*
 * Sends a POST with query parameters, headers and a body, then reads the status and body into a
 * Response. post wraps the exchange in one Runnable and runs it on the pool or, when async is
 * false, on the caller's thread, where the callback then runs too. A 2xx goes to onResponse, any
 * other status to onFailure with the body as text, and an IOException to onFailure with -1.
 */
package com.zenratra.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POSTs a protobuf body over HttpURLConnection. An async request runs on a background thread and
 * the callback is called there.
 */
public class HttpUtils {
    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones; daemon
     * threads do not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "zenratra-http");
        t.setDaemon(true);
        return t;
    });

    public static void post(String url, String signVersion, Map<String, String> params, boolean async,
                            Map<String, String> headers, byte[] body, XCallback callback) {
        Runnable request = () -> {
            Response response;
            try {
                response = send(url, signVersion, params, headers, body);
            } catch (IOException e) {
                if (callback != null) callback.onFailure(null, -1, String.valueOf(e));
                return;
            }
            if (callback == null) return;
            // Example: 204 / 100 is 2, so onResponse; 302 gives 3 and goes to onFailure.
            if (response.code / 100 == 2) {
                callback.onResponse(response);
            } else {
                callback.onFailure(response, response.code, new String(response.responseContent, StandardCharsets.UTF_8));
            }
        };
        if (async) EXECUTOR.execute(request);
        else request.run();
    }

    private static Response send(String url, String signVersion, Map<String, String> params,
                                 Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                // Example: {a=x y} becomes ?a=x+y; entries follow the map's iteration order.
                query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            conn.setRequestProperty("X-Sign-Version", signVersion);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            }
            // Closing the stream sends the body; a null body sends an empty POST.
            try (OutputStream out = conn.getOutputStream()) {
                if (body != null) out.write(body);
            }
            int code = conn.getResponseCode();
            // The error stream may be null, as for an error without a body, so the body is then an
            // empty array.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(content);
                }
            }
            return new Response(code, content.toByteArray());
        } finally {
            // Runs after a failure too, releasing the connection before the IOException reaches
            // post.
            conn.disconnect();
        }
    }
}
