/*
 * Receives a sync's result code with the local and remote storages, or an error text.
 */
package com.zenratra.storage;

import com.zenratra.storage.m.GameStorage;

/**
 * code: 0 both empty, 1 local kept, 2 remote offered (setStorage decides), 3 local only.
 */
public interface SyncCallBack {
    void onSyncSuccess(int code, GameStorage cachedStorage, GameStorage remoteStorage);

    void onSyncFailed(String error);
}
