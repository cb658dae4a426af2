/*
 * Runs one HTTPS GET on a background thread and hands the reply to an Android Handler as a
 * Message. fetchUrl only starts an HttpFetchThread; run opens the connection, reads the whole body
 * and posts it under the Bundle key "result" with the caller's what code, which tells the handler
 * which request answered. Calls share no state, so parallel fetches each post their own message in
 * whatever order they finish.
 */
package wechat.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 微信登录相关网络请求工具类。
 */
public class NetworkUtil {
    private static String TAG = "MicroMsg.NetworkUtil";

    /**
     * Starts one new thread per call. An HTTP 200 body reaches the handler, with what set to
     * messageWhat; an exception sends its text there instead, which no case reads as JSON, so the
     * login ends in an error. Other status codes send nothing.
     */
    public static void fetchUrl(Handler handler, String url, int messageWhat) {
        new HttpFetchThread(handler, url, messageWhat).start();
    }

    /**
     * Holds the three fetch arguments until run executes on the new thread.
     */
    static class HttpFetchThread extends Thread {
        private Handler handler;
        private String url;
        private int messageWhat;

        public HttpFetchThread(Handler handler, String url, int messageWhat) {
            super();
            this.handler = handler;
            this.url = url;
            this.messageWhat = messageWhat;
        }

        @Override
        public void run() {
            try {
                URL httpUrl = new URL(url);
                // Because of this cast, only https URLs work: an http URL opens a different
                // connection class, and the ClassCastException takes the error path below.
                HttpsURLConnection con = (HttpsURLConnection) httpUrl.openConnection();
                con.setAllowUserInteraction(false);
                con.setInstanceFollowRedirects(true);
                con.setRequestMethod("GET");
                con.setReadTimeout(30000);
                con.setConnectTimeout(30000);
                con.connect();

                int code = con.getResponseCode();
                if (code == 200) {
                    InputStream is = con.getInputStream();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line endings, so each line gets "\n" back and a non-empty
                        // body ends with one.
                        sb.append(line).append("\n");
                    }
                    is.close();
                    String message = sb.toString();
                    // 响应中包含 access_token 等敏感信息，只记录长度
                    Log.i(TAG, "response length: " + message.length());

                    Message msg = Message.obtain();
                    msg.what = messageWhat;
                    Bundle data = new Bundle();
                    data.putString("result", message);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // This overload also sets the message target; sendMessage delivers to the same
                // handler either way.
                Message msg = Message.obtain(handler, messageWhat);
                Bundle data = new Bundle();
                data.putString("result", String.valueOf(e));
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }
}
