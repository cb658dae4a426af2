/*
 * Two independent helpers: encode compresses text for upload payloads, and send performs one HTTP
 * request and reports its outcome through the callback. send builds the URL with query parameters
 * and opens a connection with 10 s connect and read timeouts. It writes the body when there is
 * one, reads whichever response stream applies, and maps the status to onSuccess or onError. Every
 * I/O failure is turned into code -1 with the exception message.
 */
package util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** HTTP for the EAS analytics: payload encoding and plain requests with a callback. */
public class Http {
    private Http() {
    }

    public static class Result {
        public int code;
        public String message;
        public String body;
    }

    public interface Callback {
        void onSuccess(Result result);

        void onError(Result result);
    }

    /** Gzips the text and returns it as Base64 without line breaks. */
    public static String encode(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream in try-with-resources writes the trailer before the bytes are
        // read out; reading inside the block would give a truncated stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Params become the query string. A non-null body is POSTed as text, else the request is a GET.
     * A 2xx answer calls onSuccess, anything else (or a failure, code -1) onError. With async the
     * request runs on a new thread, otherwise on the caller's.
     */
    public static void send(String url, Map<String, String> params, String body, boolean async, Callback callback) {
        if (async) {
            // The new thread calls send again with async false, so the callback runs on that
            // thread and not on the caller's.
            new Thread(() -> send(url, params, body, false, callback), "eas-http").start();
            return;
        }
        Result result = new Result();
        HttpURLConnection conn = null;
        try {
            StringBuilder target = new StringBuilder(url);
            if (params != null) {
                // The first separator is & when the URL already has a query. Example: url x?v=1
                // with appid "a b" gives x?v=1&appid=a+b, since URLEncoder writes spaces as +.
                char sep = url.contains("?") ? '&' : '?';
                for (Map.Entry<String, String> e : params.entrySet()) {
                    target.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    sep = '&';
                }
            }
            conn = (HttpURLConnection) new URL(target.toString()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            result.code = conn.getResponseCode();
            result.message = conn.getResponseMessage();
            // 3xx answers read the normal stream; 4xx and 5xx answers read the error stream, which
            // can be null and then leaves body null.
            InputStream in = result.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                try (InputStream stream = in) {
                    for (int n; (n = stream.read(buf)) != -1; ) {
                        bytes.write(buf, 0, n);
                    }
                }
                result.body = bytes.toString("UTF-8");
            }
        } catch (IOException e) {
            result.code = -1;
            result.message = e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Runs after finally, so the connection is closed before either callback runs; an
        // exception thrown by a callback is not caught here.
        if (result.code >= 200 && result.code < 300) {
            callback.onSuccess(result);
        } else {
            callback.onError(result);
        }
    }
}
