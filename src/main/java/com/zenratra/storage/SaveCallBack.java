/*
 * Reports whether a save succeeded, with an error text when it failed.
 */
package com.zenratra.storage;

public interface SaveCallBack {
    void onSavedSuccess();

    void onSavedFailed(String error);
}
