/*
 * Wraps a cloud storage agent for one activity: the agent is started and the archive opened, then
 * loadCloudData reconciles cached and remote storage and marks the data synced, after which
 * getCloudString and saveData work. A shared busy flag keeps a load and a save from overlapping,
 * and every callback clears it before resuming the suspended caller.
 */
package com.ralvalor.unity.game.androidsupport

import android.app.Activity
import android.util.Log
import com.zenratra.storage.SaveCallBack
import com.zenratra.storage.SyncCallBack
import com.zenratra.storage.YFStorageAgent
import com.zenratra.storage.m.GameStorage
import authcore.AppInfoProvider
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

class CloudSaveManager(private val activity: Activity) {
    private val logTag = "UserCloudSave"
    fun isBusy(): Boolean {
        return busy
    }

    fun isSynced(): Boolean {
        return synced
    }

    private var busy = false
    /**
     * Set only after a load completes or its write-back succeeds; it gates getCloudString and
     * saveData and stays set until markUnsynced.
     */
    private var synced = false
    /**
     * Starts at 0, so the first saveData after creation always issues a real save, since now minus
     * 0 exceeds two minutes.
     */
    private var lastSaveTime = 0L


    private fun setSynced() {
        synced = true
    }

    fun markUnsynced() {
        synced = false
    }

    /** Starts the storage SDK; runs once when the app starts. */
    fun onAppStartup() {
        YFStorageAgent.onApploctionCreated(activity.application)
    }

    fun openArchive() {
        YFStorageAgent.openCloudArchive(true)
    }

    fun getCloudString(key: String): String? {
        if (!synced) {
            return null
        }
        return YFStorageAgent.getStringValue(key)
    }

    /**
     * Resumes the load with 0 whichever way the write-back ends; only success marks the manager
     * synced, so a failed write leaves saveData refusing.
     */
    private class CloudSaveCallBack(
        private val manager: CloudSaveManager,
        private val cont: Continuation<Int>
    ) : SaveCallBack {
        override fun onSavedFailed(error: String) {
            Log.d(manager.logTag, "loadCloudData: onSavedFailed, error:$error")
            manager.busy = false
            cont.resume(0)
        }

        override fun onSavedSuccess() {
            Log.d(manager.logTag, "loadCloudData: onSavedSuccess")
            manager.busy = false
            manager.setSynced()
            cont.resume(0)
        }
    }

    suspend fun loadCloudData() {
        if (isBusy()) {
            Log.d(logTag, "loadCloudData: busy")
            return
        }
        val userId = AppInfoProvider.getCurrentUserId()
        Log.d(logTag, "loadCloudData: userId $userId")
        busy = true
        // The resumed value is discarded; the outcome of a load shows only in synced and busy.
        suspendCoroutine<Int> { cont ->
            YFStorageAgent.syncCompareStorage(object : SyncCallBack {
                fun pickStorage(
                    cachedStorage: GameStorage,
                    remoteStorage: GameStorage
                ): GameStorage {
                    return remoteStorage
                }

                override fun onSyncSuccess(
                    code: Int,
                    cachedStorage: GameStorage,
                    remoteStorage: GameStorage
                ) {
                    Log.d(logTag, "loadCloudData: onSyncSuccess, code:$code")

                    // Only code 2 writes the picked storage, always the remote copy, back and
                    // finishes in CloudSaveCallBack; any other success code counts as synced at
                    // once.
                    if (code == 2) {
                        YFStorageAgent.setStorage(
                            pickStorage(cachedStorage, remoteStorage),
                            CloudSaveCallBack(this@CloudSaveManager, cont)
                        )
                    } else {
                        busy = false
                        setSynced()
                        cont.resume(0)
                    }
                }


                // Leaves synced unchanged, so after a failed first load every save is rejected
                // until a later load succeeds.
                override fun onSyncFailed(error: String) {
                    busy = false
                    Log.d(logTag, "loadCloudData: onSyncFailed, error:$error")
                    cont.resume(0)
                }
            })
        }
    }

    /**
     * Returns false without touching storage when not synced or busy; otherwise true when the save
     * succeeds or is skipped by the two-minute throttle.
     */
    suspend fun saveData(map: MutableMap<String, String>): Boolean {
        if (!synced) {
            Log.e(logTag, "setSaveData: storage is not sync")
            return false
        }
        if (isBusy()) {
            Log.e(logTag, "setSaveData: busy")
            return false
        }

        busy = true

        return suspendCoroutine { cont ->
            for (entry in map.entries) {
                Log.d(logTag, "key:${entry.key} value:${entry.value}")
                YFStorageAgent.set(entry.key, entry.value)
            }

            // Values are always staged; a save is only issued if the last one was over two minutes ago
            val now = System.currentTimeMillis()
            // abs keeps the check working if the clock moves back; e.g. lastSaveTime 1,000,000 and
            // now 1,090,000 gives 90,000 ms, not over 120,000, so the else branch resumes true
            // without saving.
            if (abs(now - lastSaveTime) > 120 * 1000L) {
                Log.d(logTag, "setSaveData: use save")
                // Stamped before the result arrives, so a failed save also holds off the next real
                // save for two minutes.
                lastSaveTime = now

                YFStorageAgent.save(object : SaveCallBack {
                    override fun onSavedFailed(error: String) {
                        Log.e(logTag, "setSaveData: onSavedFailed, error:$error")
                        busy = false
                        cont.resume(false)
                    }

                    override fun onSavedSuccess() {
                        Log.d(logTag, "setSaveData: onSavedSuccess")
                        busy = false
                        cont.resume(true)
                    }
                })
            } else {
                busy = false
                cont.resume(true)
            }

        }

    }
}
