/*
 * Wraps the storage agent's cloud archive: loadCloudData must finish first, marking the class
 * synced, before saveToCloud or getSyncedData will act. Both suspend functions turn agent
 * callbacks into one coroutine result and share the isSyncing flag, so a second load or save is
 * refused while one waits. saveToCloud writes every key locally on each call but pushes to the
 * cloud at most once per two minutes. clearSync drops the synced state so a fresh load is needed.
 */
package com.ralvalor.unity.game.androidsupport

import android.util.Log
import com.zenratra.auth.YFAuthAgent
import com.zenratra.storage.SaveCallBack
import com.zenratra.storage.SyncCallBack
import com.zenratra.storage.YFStorageAgent
import com.zenratra.storage.m.GameStorage
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

class UserCloudSave {
    /**
     * Set only after a completed load; gates both saving and reading values.
     */
    var isStorageSynced:Boolean = false
        private set

    /**
     * True while a load or save awaits an agent callback; every callback branch clears it.
     */
    private var isSyncing:Boolean = false
    private val TAG = "UserCloudSave"
    /**
     * Time of the last real push in ms; starting at 0 makes the first save push.
     */
    private var lastSyncTime = 0L

    // 是否正在忙
    fun isBusy(): Boolean {
        return isSyncing
    }

    // 开启云存档
    fun enableSave() {
        YFStorageAgent.openCloudArchive(true)
    }

    /**
     * Returns false without touching storage if not synced or busy, otherwise true unless the
     * cloud push reports failure.
     */
    suspend fun saveToCloud(content: Map<String, String>): Boolean {
        if (!isStorageSynced) {
            Log.e(TAG, "setSaveData: storage is not sync")
            return false
        }
        if (isBusy()) {
            Log.e(TAG, "setSaveData: busy")
            return false
        }

        // Set before suspending so a call made while waiting is refused.
        isSyncing = true

        return suspendCoroutine { continuation ->
            for ((key, value) in content) {
                Log.d(TAG, "key:$key value:$value")
                // Values are set locally even when the push below is skipped.
                YFStorageAgent.set(key, value)
            }

            // 距上次上传超过两分钟才真正上传
            val now = System.currentTimeMillis()
            // Example: last push at 1,000,000 ms and now 1,100,000 gives 100,000, not over
            // 120,000, so values stay local and the call still returns true. abs counts a
            // backwards clock jump as elapsed time.
            if (abs(now-lastSyncTime)>120*1000) {
                Log.d(TAG, "setSaveData: use save")
                // Stamped before the push, so a failed push still delays the next one.
                lastSyncTime = now

                YFStorageAgent.save(object : SaveCallBack {
                    override fun onSavedSuccess() {
                        Log.d(TAG, "setSaveData: onSavedSuccess")
                        isSyncing = false
                        continuation.resume(true)
                    }

                    override fun onSavedFailed(error: String) {
                        Log.e(TAG, "setSaveData: onSavedFailed, error:$error")
                        isSyncing = false
                        continuation.resume(false)
                    }
                })
            } else {
                isSyncing = false
                continuation.resume(true)
            }
        }
    }

    /**
     * Null until a load has completed.
     */
    fun getSyncedData(key: String): String? {
        if (!isStorageSynced) {
            return null
        }

        return YFStorageAgent.getStringValue(key)
    }

    private fun onSyncDataCompleted() {
        isStorageSynced = true
    }

    /**
     * After this, saves return false and reads return null until loadCloudData succeeds again.
     */
    fun clearSync() {
        isStorageSynced = false
    }

    /**
     * Returns at once if busy; userId is only logged.
     */
    suspend fun loadCloudData() {
        if (isBusy()){
            Log.d(TAG, "loadCloudData: busy")
            return
        }

        val userId = YFAuthAgent.getUserid()
        Log.d(TAG, "loadCloudData: userId ${userId}")

        isSyncing = true

        suspendCoroutine<Int> { continuation ->
            YFStorageAgent.syncCompareStorage(
                object : SyncCallBack {
                    override fun onSyncSuccess(
                        code: Int,
                        cachedStorage: GameStorage,
                        remoteStorage: GameStorage
                    ) {
                        Log.d(TAG, "loadCloudData: onSyncSuccess, code:${code}")
                        // Only code 2 writes a chosen storage back through setStorage; any other
                        // success code counts as synced as is.
                        if (code == 2) {
                            YFStorageAgent.setStorage(
                                chooseStorage(cachedStorage, remoteStorage),
                                object : SaveCallBack {
                                    override fun onSavedSuccess() {
                                        isSyncing = false
                                        onSyncDataCompleted()
                                        continuation.resume(0)
                                    }

                                    // Leaves isStorageSynced false, so saves stay refused.
                                    override fun onSavedFailed(error: String) {
                                        isSyncing = false
                                        continuation.resume(0)
                                    }
                                }
                            )
                        } else {
                            isSyncing = false
                            onSyncDataCompleted()
                            continuation.resume(0)
                        }
                    }

                    // Also leaves the class unsynced.
                    override fun onSyncFailed(error: String) {
                        isSyncing = false
                        Log.d(TAG, "loadCloudData: onSyncFailed, error:${error}")
                        continuation.resume(0)
                    }

                    // 选择云储存或是本地存储
                    fun chooseStorage(cachedStorage: GameStorage, remoteStorage: GameStorage): GameStorage {
                        // The remote copy always wins; the cached one is ignored.
                        return remoteStorage
                    }
                })
        }
    }
}
