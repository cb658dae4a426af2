/*
 * Bridges a ListenableFuture to a FutureCallback. addCallback registers a CallbackListener on the
 * given executor. When that listener runs, it reads the result through getDone and routes it to
 * onSuccess or onFailure.
 */
package c2;

import b2.h_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class Futures extends c_2 {

    public static <V> void addCallback(
            ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        h_2.h(callback);
        future.addListener(new CallbackListener<V>(future, callback), executor);
    }

    private static final class CallbackListener<V> implements Runnable {
        final Future<V> future;
        final FutureCallback<? super V> callback;

        CallbackListener(Future<V> future, FutureCallback<? super V> callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            // For futures of the d2.a_2 type, a non-null throwable from d2.b_2.a is reported as a
            // failure without reading the result.
            if (future instanceof d2.a_2) {
                Throwable throwable = d2.b_2.a((d2.a_2) future);
                if (throwable != null) {
                    callback.onFailure(throwable);
                    return;
                }
            }
            V value;
            try {
                value = getDone(future);
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException e) {
                callback.onFailure(e);
                return;
            } catch (Error e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return b2.d_2.a(this).c(callback).toString();
        }
    }

    /**
     * Meant for futures that are already done. The isDone result and a message go to h_2.o before
     * e_2.a reads the value.
     */
    public static <V> V getDone(Future<V> future) throws ExecutionException {
        h_2.o(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }
}
