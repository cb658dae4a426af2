/*
 * Receives either the value or the failure of a finished asynchronous computation.
 */
package c2;

public interface FutureCallback<V> {

    void onSuccess(V result);

    void onFailure(Throwable t);
}
