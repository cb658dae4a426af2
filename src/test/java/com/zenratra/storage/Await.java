/*
 * Turns the storage SDK's callback-based calls into blocking calls for Robolectric tests. call()
 * builds a dynamic proxy of any callback interface and waits for its first invocation; register()
 * and the tests read results from it as [method name, args...]. cloud() and cloudPut() post
 * protobuf requests straight to the archive server, keyed by user id and the app's package name,
 * so a test can read or change the cloud copy without going through the SDK. flushDisk() and
 * freshClock() set the order of disk writes and the passing of time between test steps.
 */
package com.zenratra.storage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.protobuf.ByteString;
import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.r.Storage;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Response;
import com.zenratra.utils.http.XCallback;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import auth.session.AuthEndpoints.AuthAction;
import auth.session.AuthManager;
import authcore.AuthResultCallback;
import executor.TaskExecutor;

/** Test helpers: waits for a callback, and reads or writes the cloud copy as another device would. */
public final class Await {
    /**
     * Static, so it keeps counting from one test to the next and each freshClock() call idles one
     * hour longer than the previous one.
     */
    private static int runs;

    /** Calls action with a callback of the given type; returns the first callback as [name, args...]. */
    public static <T> List<Object> call(Class<T> type, Consumer<T> action) throws Exception {
        CompletableFuture<List<Object>> done = new CompletableFuture<>();
        T callback = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> {
            // Calls to Object's own methods are answered here and never count as the callback;
            // equals compares by identity.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? self == args[0] : 0;
            List<Object> got = new ArrayList<>(Collections.singletonList(m.getName()));
            if (args != null) got.addAll(Arrays.asList(args));
            // Only the first callback counts: later calls find the future already completed and
            // are dropped.
            done.complete(got);
            return null;
        }));
        action.accept(callback);
        // Throws TimeoutException when no callback method is invoked within 10 s.
        return done.get(10, TimeUnit.SECONDS);
    }

    /** A new user registered at the auth stand-in, now the current user. */
    public static YFUser register() throws Exception {
        // Element 0 is the callback's method name, so get(1) is its first argument, here cast to
        // the registered YFUser.
        return (YFUser) call(AuthResultCallback.class,
                cb -> AuthManager.authenticate(AuthAction.REGISTER, null, null, null, "US", cb)).get(1);
    }

    /** Waits until the storage SDK's queued disk writes are done. */
    public static void flushDisk() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The test relies on this: the executor reaching this task is taken to mean that the disk
        // writes queued before it have been carried out.
        TaskExecutor.getInstance().execute(() -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
    }

    /** Moves the clock far past the last save of any earlier test (the clock restarts per test). */
    public static void freshClock() {
        // The first call idles 1 h, the second 2 h, and so on, so each test's save times lie later
        // than those of every test before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++runs));
    }

    /** The user's archives on the cloud stand-in, values decoded, "m" left out. */
    public static Map<String, String> cloud(String userId) throws Exception {
        // The server looks archives up by user id together with the bundle id, which is the
        // application's package name.
        byte[] body = Storage.StorageFetchRequest.newBuilder().setUserId(userId).setBundleId(bundle()).build().toByteArray();
        Map<String, String> archives = new TreeMap<>();
        // The archive values are bytes and are decoded as UTF-8; the TreeMap keeps the keys sorted
        // for readable failure messages.
        Storage.StorageFetchResponse.parseFrom(post("fetch", body)).getArchiveMap()
                .forEach((k, v) -> archives.put(k, v.toStringUtf8()));
        // Tests put a millisecond save time under "m" through cloudPut, so it is dropped here and
        // only game keys are compared.
        archives.remove("m");
        return archives;
    }

    /** Another device saves these archives (with "m" when given) for the user. */
    public static void cloudPut(String userId, Map<String, String> archives) throws Exception {
        Storage.StorageSaveRequest.Builder req = Storage.StorageSaveRequest.newBuilder().setUserId(userId).setBundleId(bundle());
        // Every entry is sent as UTF-8 bytes, including "m" when the caller put it in the map.
        archives.forEach((k, v) -> req.putArchive(k, ByteString.copyFromUtf8(v)));
        post("save", req.build().toByteArray());
    }

    private static String bundle() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    private static byte[] post(String action, byte[] body) throws Exception {
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        HttpUtils.post("https://storage.cloudsave.example/archives/" + action, "2.0", null, false,
                Collections.singletonMap("X-AppKey", "test"), body, new XCallback() {
                    @Override
                    public void onResponse(Response response) {
                        // For "fetch" these bytes are the StorageFetchResponse that cloud()
                        // parses; the "save" reply is ignored.
                        done.complete(response.responseContent);
                    }

                    @Override
                    public void onFailure(Response response, int errorCode, String errorMsg) {
                        done.completeExceptionally(new AssertionError(errorCode + " " + errorMsg));
                    }
                });
        // Waits with no timeout; a failure callback surfaces here as an ExecutionException that
        // wraps the AssertionError carrying the code and the message.
        return done.get();
    }
}
