/*
 * Exposes the storage feature as static calls that each forward to the StorageBaseAgent singleton,
 * so callers never hold the agent themselves. The typed getters ask the agent for its current
 * GameStorage on every call and return the supplied default when it is null, so reads made before
 * a storage exists give defaults instead of failing. Writes go through set, which turns every
 * value into its string form before handing it to the agent. Lifecycle calls such as
 * onApploctionCreated, save, destroy and exitApp are passed straight through.
 */
package com.zenratra.storage;

import android.app.Application;

import com.zenratra.storage.d.StorageBaseAgent;
import com.zenratra.storage.m.GameStorage;
import com.zenratra.utils.DLog;

public class YFStorageAgent {
    /**
     * 释放存档
     */
    public static void destroy(DestroyCallBack callBack) {
        StorageBaseAgent.getInstance().destroy(callBack);
    }

    /**
     * 退出
     */
    public static void exitApp() {
        StorageBaseAgent.getInstance().exitApp();
    }

    /**
     * The single-argument getters delegate to their two-argument forms, using false, 0 or an empty
     * string as the default.
     */
    public static boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public static boolean getBooleanValue(String key, boolean def) {
        // The storage is looked up again on each call rather than kept, so whatever storage the
        // agent holds at that moment is the one read.
        GameStorage storage = StorageBaseAgent.getInstance().getStorage();
        return storage == null ? def : storage.getBooleanValue(key, def);
    }

    public static double getDoubleValue(String key) {
        return getDoubleValue(key, 0);
    }

    public static double getDoubleValue(String key, double opt) {
        GameStorage storage = StorageBaseAgent.getInstance().getStorage();
        return storage == null ? opt : storage.getDoubleValue(key, opt);
    }

    public static float getFloatValue(String key) {
        return getFloatValue(key, 0f);
    }

    public static float getFloatValue(String key, float opt) {
        GameStorage storage = StorageBaseAgent.getInstance().getStorage();
        return storage == null ? opt : storage.getFloatValue(key, opt);
    }

    public static int getIntValue(String key) {
        return getIntValue(key, 0);
    }

    public static int getIntValue(String key, int opt) {
        GameStorage storage = StorageBaseAgent.getInstance().getStorage();
        return storage == null ? opt : storage.getIntValue(key, opt);
    }

    public static long getLongValue(String key) {
        return getLongValue(key, 0);
    }

    public static long getLongValue(String key, long opt) {
        GameStorage storage = StorageBaseAgent.getInstance().getStorage();
        return storage == null ? opt : storage.getLongValue(key, opt);
    }

    public static String getStringValue(String key) {
        return getStringValue(key, "");
    }

    public static String getStringValue(String key, String opt) {
        GameStorage storage = StorageBaseAgent.getInstance().getStorage();
        return storage == null ? opt : storage.getStringValue(key, opt);
    }

    @Deprecated
    public static boolean isAble() {
        return StorageBaseAgent.getInstance().isAble();
    }

    public static boolean containsKey(String key) {
        GameStorage storage = StorageBaseAgent.getInstance().getStorage();
        // With no storage yet, every key is reported as absent.
        return storage == null ? false : storage.containsKey(key);
    }

    /**
     * This overload is private, so the public overload below is its only caller and always passes
     * 10 as maxNum.
     */
    private static void onApploctionCreated(Application app, int maxNum) {
        StorageBaseAgent.getInstance().onApploctionCreated(app, maxNum);
    }

    public static void onApploctionCreated(Application app) {
        onApploctionCreated(app, 10);
    }

    public static void openCloudArchive(boolean isOpen) {
        StorageBaseAgent.getInstance().openCloudArchive(isOpen);
    }

    public static void save(SaveCallBack callBack) {
        StorageBaseAgent.getInstance().save(callBack);
    }

    public static void saveWithUserId(String userId, SaveCallBack callBack) {
        StorageBaseAgent.getInstance().saveWithUserId(userId, callBack);
    }

    public static boolean set(String key, Object value) {

        // Null is rejected here because String.valueOf would otherwise turn it into the text
        // "null" and store that; the caller gets false instead.
        if (value == null) {
            if (DLog.isDebug())
                DLog.d("YiFans_Storage_[set] Failed, value is null ");
            return false;
        }

        // Every value is stored as its string form, for example an Integer 5 becomes "5" and
        // Boolean true becomes "true"; the result is whatever the agent reports.
        return StorageBaseAgent.getInstance().set(key, String.valueOf(value));
    }

    public static void setStorage(GameStorage storage, SaveCallBack callBack) {
        StorageBaseAgent.getInstance().setStorage(storage, callBack);
    }

    public static void syncCompareStorage(SyncCallBack callBack) {
        StorageBaseAgent.getInstance().syncCompareStorage(callBack);
    }

    public static boolean isOpenedCloudArchive() {
        return StorageBaseAgent.getInstance().isOpenedCloudArchive();
    }

    /**
     * 获取版本
     */
    public static String getVersion() {
        return StorageBaseAgent.getInstance().getVersion();
    }

}
