/*
 * Receives the outcome of HttpUtils.post, on a pool thread for async requests and on the caller's
 * thread otherwise.
 */
package com.zenratra.utils.http;

public interface XCallback {
    /** The server answered 2xx. */
    void onResponse(Response response);

    /** Another status (response holds its body), or -1 with a null response when no answer came. */
    void onFailure(Response response, int errorCode, String errorMsg);
}
