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

/**
 * Per-user cache access keyed by a prefix plus the user id. init must run before any other method.
 * Each method catches its own exceptions and returns its fallback.
 */
public class CacheHelper {

    /**
     * Day-granular stamp shared by canSaveToday and todaySaved. They compare it by string
     * equality, so the limit is one save per local calendar day.
     */
    static SimpleDateFormat format = new SimpleDateFormat("yyyMMdd");
    private static CacheUtils cache;

    /**
     * 判断存档是否能上传
     *
     * @return true 可存，false 不能
     */
    public static boolean canSaveToday(String u) {

        if (TextUtils.isEmpty(u)) {
            return false;
        }

        boolean isSaved = false;

        try {

            String day = cache.getString("YiFans_Storages_SavedTime_" + u);
            String today = format.format(new Date());
            isSaved = today.equals(day);
        } catch (Exception e) {
            DLog.e(e);
            isSaved = false;
        }

        return !isSaved;

    }

    /**
     * 清除所有存档
     */
    public static boolean clearAllCachedStorages(String u) {
        try {
            cache.remove("YiFans_Storages_" + u);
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
        String u = AppInfoProvider.getCurrentUserId();
        if (TextUtils.isEmpty(u)) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http del currentUser is null");
            }
            return;
        }
        try {
            long time = System.currentTimeMillis();
            // The archives are cached under the agent's default_userid, not the user's id.
            String d = StorageBaseAgent.getInstance().default_userid;
            cache.remove("YiFans_Game_Archives" + d);
            cache.remove("YiFans_Game_Archives_SynTime" + d);//清空时间
            long time2 = System.currentTimeMillis() - time;
            if (DLog.isDebug())
                DLog.d("YiFans_[removeGameStorages] time consuming: " + time2);
        } catch (Exception e) {
            DLog.e(e);
        }
    }

    /**
     * 获取所有的缓存存档
     *
     * @return 存档
     */
    public static HashMap<String, GStorage> getAllCachedStorages(String u) {

        if (TextUtils.isEmpty(u)) {
            return null;
        }

        HashMap<String, GStorage> map = null;
        try {
            map = (HashMap<String, GStorage>) cache.getObject("YiFans_Storages_" + u);

        } catch (Exception e) {
            DLog.e(e);
        }
        return map;
    }


    /**
     * Returns null unless a non-empty archive map is cached. A missing sync time becomes 0.
     */
    public static GameStorage getGameStorages(String u) {

        if (TextUtils.isEmpty(u)) {
            return null;
        }

        GameStorage storages = null;
        try {
            long time = System.currentTimeMillis();
            HashMap map = (HashMap) cache.getSerializable("YiFans_Game_Archives" + u);

            if (map != null && map.size() > 0) {
                long synTime = cache.getLong("YiFans_Game_Archives_SynTime" + u, 0);
                storages = new GameStorage(map);
                storages.lastSynTime = synTime;
            }

            long time2 = System.currentTimeMillis() - time;
            if (DLog.isDebug())
                DLog.d("YiFans_[getGameStorages] time consuming: " + time2);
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
    public static boolean saveAllCachedStorages(String u, HashMap<String, GStorage> map) {
        if (TextUtils.isEmpty(u) || map == null) {
            return false;
        }

        try {
            cache.putObject("YiFans_Storages_" + u, map);
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    /**
     * Writes the archive map, then its sync time, as two separate puts. getGameStorages reads them
     * back as a pair.
     */
    public static synchronized boolean saveGameStorages(String u, GameStorage storages) {
        if (TextUtils.isEmpty(u) || storages == null) {
            return false;
        }

        try {
            long time = System.currentTimeMillis();
            cache.putSerializable("YiFans_Game_Archives" + u, storages.getAllArchives());
            cache.putLong("YiFans_Game_Archives_SynTime" + u, storages.lastSynTime);
            long time2 = System.currentTimeMillis() - time;
            if (DLog.isDebug())
                DLog.d("YiFans_[saveGameStorages] time consuming: " + time2);
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    public static boolean saveOpenCloudArchiveSets(boolean b) {
        try {
            cache.putBoolean("OpenCloudArchive", b);
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    /**
     * True is kept only when the read throws.
     */
    public static boolean getOpenCloudArchiveSets() {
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
    public static boolean saveRemoteStorageTime(String u, long time) {
        if (TextUtils.isEmpty(u)) return false;

        boolean status = false;
        try {
            // The key ends in a fixed "_1", e.g. user "abc" gives "YiFans_Storages_Time_abc_1".
            // getRemoteStorageTime must build the same key.
            cache.putLong("YiFans_Storages_Time_" + u + "_" + 1, time);
            status = true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return status;
    }

    /**
     * 返回远程存档时间
     */
    public static long getRemoteStorageTime(String u) {
        // Returns 0 for an empty user id, a missing value, or a read error.
        if (TextUtils.isEmpty(u)) return 0;

        long time = 0;

        try {
            time = cache.getLong("YiFans_Storages_Time_" + u + "_" + 1, 0);
        } catch (Exception e) {
            DLog.e(e);
        }

        return time;
    }

    /**
     * 更新存档上传时间
     */
    public static boolean todaySaved(String u) {
        if (TextUtils.isEmpty(u)) return false;
        boolean st = false;
        try {
            String today = format.format(new Date());
            cache.put("YiFans_Storages_SavedTime_" + u, today);
            st = true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return st;
    }

}
