/*
 * Callback pair: one method for a successful start, one that receives the failure message.
 */
package listener;

/** Told whether app.tracking.Analytics started. */
public interface InitListener {
    void onInitSuccess();

    void onInitFailed(String message);
}
