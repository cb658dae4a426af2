/*
 * Persists storage state through one shared CacheUtils instance, using keys built from fixed
 * prefixes joined with a user id. It keeps the per-user GStorage map, the game archive map with
 * its last sync time, and small markers: the day of the last upload, the remote storage time and
 * the cloud-archive switch. init must run first, because every other method reads the static cache
 * field. Failures are logged and reported as false, null or 0 rather than thrown.
 */
package com.zenratra.storage.d;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.storage.m.GStorage;
import com.zenratra.storage.m.GameStorage;
import com.zenratra.utils.CacheUtils;
import com.zenratra.utils.DLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import authcore.AppInfoProvider;

public class CacheHelper {

    /**
     * canSaveToday and todaySaved share this pattern, and they must, because the check is a plain
     * string equality between their day stamps.
     */
    static SimpleDateFormat format = new SimpleDateFormat("yyyMMdd");
    private static CacheUtils cache;

    /**
     * 判断存档是否能上传
     *
     * @return true 可存，false 不能
     */
    public static boolean canSaveToday(String userId) {

        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        boolean isSaved = false;

        try {

            // This reads the day written by todaySaved. A missing value or a read error both leave
            // isSaved false, so an upload is allowed.
            String day = cache.getString("YiFans_Storages_SavedTime_" + userId);
            String today = format.format(new Date());
            isSaved = today.equals(day);
        } catch (Exception e) {
            DLog.e(e);
            isSaved = false;
        }

        // The result is inverted: true means no upload has been recorded for today's date.
        return !isSaved;

    }

    /**
     * 清除所有存档
     */
    public static boolean clearAllCachedStorages(String userId) {
        try {
            // Only the GStorage map written by saveAllCachedStorages is removed; the game archives
            // are left in place.
            cache.remove("YiFans_Storages_" + userId);
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    /**
     * 清除所有存档
     *
     */
    public static void destroy() {
        String userId = AppInfoProvider.getCurrentUserId();
        if (TextUtils.isEmpty(userId)) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http del currentUser is null");
            }
            return;
        }
        try {
            long time = System.currentTimeMillis();
            // The archives are cached under the agent's default_userid, not the user's id.
            String defaultUserId = StorageBaseAgent.getInstance().default_userid;
            cache.remove("YiFans_Game_Archives" + defaultUserId);
            // Both keys written by saveGameStorages are removed together, so getGameStorages then
            // finds no map and yields null.
            cache.remove("YiFans_Game_Archives_SynTime" + defaultUserId);//清空时间
            long elapsed = System.currentTimeMillis() - time;
            if (DLog.isDebug())
                DLog.d("YiFans_[removeGameStorages] time consuming: " + elapsed);
        } catch (Exception e) {
            DLog.e(e);
        }
    }

    /**
     * 获取所有的缓存存档
     *
     * @return 存档
     */
    public static HashMap<String, GStorage> getAllCachedStorages(String userId) {

        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        HashMap<String, GStorage> map = null;
        try {
            // A stored object that is not a HashMap throws here and is logged, leaving null; the
            // key and value types are not checked at this point.
            map = (HashMap<String, GStorage>) cache.getObject("YiFans_Storages_" + userId);

        } catch (Exception e) {
            DLog.e(e);
        }
        return map;
    }


    public static GameStorage getGameStorages(String userId) {

        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        GameStorage storages = null;
        try {
            long time = System.currentTimeMillis();
            HashMap map = (HashMap) cache.getSerializable("YiFans_Game_Archives" + userId);

            // An empty map is treated like a missing one, so callers get null rather than a
            // GameStorage with no archives.
            if (map != null && map.size() > 0) {
                long synTime = cache.getLong("YiFans_Game_Archives_SynTime" + userId, 0);
                storages = new GameStorage(map);
                storages.lastSynTime = synTime;
            }

            long elapsed = System.currentTimeMillis() - time;
            if (DLog.isDebug())
                DLog.d("YiFans_[getGameStorages] time consuming: " + elapsed);
        } catch (Exception e) {
            DLog.e(e);
        }
        return storages;
    }

    public static void init(Context app) {
        cache = CacheUtils.get(app);
    }

    /**
     * 保存所有存档到本地
     *
     * @param map 存档
     * @return 是否成功
     */
    public static boolean saveAllCachedStorages(String userId, HashMap<String, GStorage> map) {
        if (TextUtils.isEmpty(userId) || map == null) {
            return false;
        }

        try {
            cache.putObject("YiFans_Storages_" + userId, map);
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    /**
     * Synchronized on the class so that two saves cannot interleave their archive write and
     * sync-time write; getGameStorages reads without this lock.
     */
    public static synchronized boolean saveGameStorages(String userId, GameStorage storages) {
        if (TextUtils.isEmpty(userId) || storages == null) {
            return false;
        }

        try {
            long time = System.currentTimeMillis();
            // The map is written before its sync time, so if the second write throws, the method
            // returns false with the new map already stored.
            cache.putSerializable("YiFans_Game_Archives" + userId, storages.getAllArchives());
            cache.putLong("YiFans_Game_Archives_SynTime" + userId, storages.lastSynTime);
            long elapsed = System.currentTimeMillis() - time;
            if (DLog.isDebug())
                DLog.d("YiFans_[saveGameStorages] time consuming: " + elapsed);
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    public static boolean saveOpenCloudArchiveSets(boolean isOpen) {
        try {
            cache.putBoolean("OpenCloudArchive", isOpen);
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    public static boolean getOpenCloudArchiveSets() {
        // True is returned only when the read throws; otherwise the stored flag is returned as
        // CacheUtils reports it.
        boolean isOpen = true;
        try {
            isOpen = cache.getBoolean("OpenCloudArchive");
        } catch (Exception e) {
            DLog.e(e);
        }
        return isOpen;
    }

    /**
     * 保存存档获取时间接口
     */
    public static boolean saveRemoteStorageTime(String userId, long time) {
        if (TextUtils.isEmpty(userId)) return false;

        boolean status = false;
        try {
            // The key ends in a fixed _1 suffix, so user id abc gives YiFans_Storages_Time_abc_1;
            // getRemoteStorageTime builds the same key.
            cache.putLong("YiFans_Storages_Time_" + userId + "_" + 1, time);
            status = true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return status;
    }

    /**
     * 返回远程存档时间
     */
    public static long getRemoteStorageTime(String userId) {
        if (TextUtils.isEmpty(userId)) return 0;

        long time = 0;

        try {
            time = cache.getLong("YiFans_Storages_Time_" + userId + "_" + 1, 0);
        } catch (Exception e) {
            DLog.e(e);
        }

        return time;
    }

    /**
     * 更新存档上传时间
     */
    public static boolean todaySaved(String userId) {
        if (TextUtils.isEmpty(userId)) return false;
        boolean st = false;
        try {
            String today = format.format(new Date());
            // Stores today's stamp, so canSaveToday returns false for this user until the
            // formatted date changes.
            cache.put("YiFans_Storages_SavedTime_" + userId, today);
            st = true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return st;
    }

}
