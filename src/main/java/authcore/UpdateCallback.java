/*
 * Receives whether an update succeeded, with a message when it failed.
 */
package authcore;

public interface UpdateCallback {
    void onSuccess();

    void onError(String message);
}
