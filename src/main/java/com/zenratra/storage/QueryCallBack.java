/*
 * Receives the remote storage a query found, or an error text.
 */
package com.zenratra.storage;

import com.zenratra.storage.m.GameStorage;

public interface QueryCallBack {
    void onQueryFinished(GameStorage remoteStorage);

    void onQueryFailed(String error);
}
