/*
 * Reports whether a delete succeeded, with an error text when it failed.
 */
package com.zenratra.storage;

public interface DeleteCallBack {
    void onDelSuccess();

    void onDelFailed(String error);
}
