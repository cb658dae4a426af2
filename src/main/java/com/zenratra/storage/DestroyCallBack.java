/*
 * Reports whether a destroy succeeded, with an error text when it failed.
 */
package com.zenratra.storage;

public interface DestroyCallBack {
    void onDestroySuccess();

    void onDestroyFailed(String error);
}
