/*
 * Assembles the field maps attached to analytics events: system fields for every event, and preset
 * fields for user-profile events. getUserSystemFieldsMap stamps a calibrated event time and copies
 * app, device and user ids from EventDataManager.cacheUtils into one shared map.
 * getUserPresetFieldsMap builds a new map whose contents depend on the event type. The
 * user_setonce branch reuses the elapsed realtime saved by the last getUserSystemFieldsMap call,
 * so calling that method first gives a current first-start time.
 */
package com.zenratra.sdk.dataacqu.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.constant.FieldConstant;
import com.zenratra.sdk.dataacqu.utils.TimeCalibrationUtil;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.EncryptUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UserManager {
    private static final String TAG = "UserManager";
    /**
     * One map reused by every getUserSystemFieldsMap call and returned by reference, so a later
     * call overwrites the values a caller still holds.
     */
    private HashMap<String, Object> mSystemFieldsMap = new HashMap<>();
    private static UserManager instance = null;
    /**
     * Set by getUserSystemFieldsMap and read by getUserPresetFieldsMap; stays 0 until the first
     * system-field call.
     */
    private long elapsedRealtime = 0;

    /**
     * Created lazily on the first call, then the same object is returned every time.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Every key is rewritten on each successful call, with null cached ids becoming empty strings,
     * so the map always carries the same key set.
     */
    public Map<String, Object> getUserSystemFieldsMap(Context context) {
        try {
            boolean isCheckTime = EventDataManager.cacheUtils.getBoolean("is_calibration_time");
            // Kept in the field, not a local, so a following user_setonce preset call calibrates
            // against the same clock reading.
            elapsedRealtime = SystemClock.elapsedRealtime();
            long currentTime = TimeCalibrationUtil.getTime(elapsedRealtime);
            // Integer division keeps whole seconds, e.g. 12,345 ms gives 12, while __EVENT_MS
            // keeps the full 12345.
            mSystemFieldsMap.put(FieldConstant.__EVENT_TIME.getName(), currentTime / 1000);
            mSystemFieldsMap.put(FieldConstant.__EVENT_MS.getName(), currentTime);
            mSystemFieldsMap.put(FieldConstant.ELAPSED_REALTIME.getName(), elapsedRealtime);
            // The calibration flag is sent as the string "1" or "0", not as a boolean.
            if (isCheckTime) {
                mSystemFieldsMap.put(FieldConstant.SDK_TIME_ISCHECK.getName(), "1");
                LogUtils.d(TAG + " => Get  __EVENT_TIME: " + currentTime + " SDK_TIME_ISCHECK: 1");
            } else {
                mSystemFieldsMap.put(FieldConstant.SDK_TIME_ISCHECK.getName(), "0");
                LogUtils.d(TAG + " => Get  __EVENT_TIME: " + currentTime + " SDK_TIME_ISCHECK: 0");
            }
            // The send time is left empty here.
            mSystemFieldsMap.put(FieldConstant.__SDK_SEND_TIME.getName(), "");
            String appid = EventDataManager.cacheUtils.getString("EAS_APP_ID");
            // Only null becomes an empty string; a cached empty string is stored unchanged.
            if (appid != null) {
                mSystemFieldsMap.put(FieldConstant.__APPID.getName(), appid);
                LogUtils.d(TAG + " __APPID : " + appid);
            } else {
                mSystemFieldsMap.put(FieldConstant.__APPID.getName(), "");
                LogUtils.d(TAG + " __APPID : ");
            }
            String pkgName = AppUtils.getPackageName(context);
            mSystemFieldsMap.put(FieldConstant.__PKG_NAME.getName(), pkgName);
            LogUtils.d(TAG + "__PKG_NAME : " + pkgName);

            String fid = EventDataManager.cacheUtils.getString("__fid");
            // TextUtils.isEmpty treats null and "" alike, so fid is an empty string in both cases.
            if (!TextUtils.isEmpty(fid)) {
                mSystemFieldsMap.put(FieldConstant.__FID.getName(), fid);
                LogUtils.d(TAG + " __FID: " + fid);
            } else {
                mSystemFieldsMap.put(FieldConstant.__FID.getName(), "");
                LogUtils.d(TAG + " __FID: ");
            }
            String bid = EventDataManager.cacheUtils.getString("__bid");
            if (bid != null) {
                mSystemFieldsMap.put(FieldConstant.__BID.getName(), bid);
                LogUtils.d(TAG + " __BID: " + bid);
            } else {
                mSystemFieldsMap.put(FieldConstant.__BID.getName(), "");
                LogUtils.d(TAG + " __BID: ");
            }

            String did = EventDataManager.cacheUtils.getString("_did");
            if (did != null) {
                mSystemFieldsMap.put(FieldConstant.__DID.getName(), did);
                LogUtils.d(TAG + " __DID: " + did);
            } else {
                mSystemFieldsMap.put(FieldConstant.__DID.getName(), "");
                LogUtils.d(TAG + " __DID: ");
            }

            String adjustId = EventDataManager.cacheUtils.getString("_adjust_id");
            if (adjustId != null) {
                mSystemFieldsMap.put(FieldConstant.__THIRD_PARTY_ID.getName(), adjustId);
                LogUtils.d(TAG + " __THIRD_PARTY_ID: " + adjustId);
            } else {
                mSystemFieldsMap.put(FieldConstant.__THIRD_PARTY_ID.getName(), "");
                LogUtils.d(TAG + " __THIRD_PARTY_ID: ");
            }

            // Whatever addSessionId returns for this key is sent as the lifetime session id.
            long user_lifetime_session_id = EventDataUtils.addSessionId("user_lifetime_session_id");
            mSystemFieldsMap.put(FieldConstant.__LIFETIME_SESSION_ID.getName(), user_lifetime_session_id);
            LogUtils.d(TAG + " => Get user_lifetime_session_id: " + user_lifetime_session_id);
            // Platform and SDK version are fixed literals, not read from the cache.
            mSystemFieldsMap.put(FieldConstant.__PLATFORM.getName(), "1");
            mSystemFieldsMap.put(FieldConstant.__CURRENT_VERSION.getName(), EventDataManager.versionCode);
            LogUtils.d(TAG + " => Get __CURRENT_VERSION: " + EventDataManager.versionCode);
            mSystemFieldsMap.put(FieldConstant.__SDK_VERSION.getName(), "2.2.0");
            LogUtils.d(TAG + " => Get __SDK_VERSION: " + "2.2.0");

            // Random per-call id, salted with the fid when one is known
            String randomId = UUID.randomUUID().toString();
            String noneId = "";
            // The same empty test as for __FID decides whether fid salts the hash; only the salted
            // form is lowercased, so the unsalted id keeps whatever case encryptMD5 returns.
            if (!TextUtils.isEmpty(fid)) {
                noneId = EncryptUtils.encryptMD5(randomId + fid).toLowerCase();
            } else {
                noneId = EncryptUtils.encryptMD5(randomId);
            }

            mSystemFieldsMap.put(FieldConstant.__NONE_ID.getName(), noneId);
            LogUtils.d(TAG + " => Get _NONE_ID: " + noneId);

            LogUtils.d(TAG + " => putAll appHashMap to eventMap.");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }

        return mSystemFieldsMap;

    }

    /**
     * Returns a new map per call; an unrecognised event type, or a branch whose condition fails,
     * yields an empty map.
     */
    public Map<String, Object> getUserPresetFieldsMap(Context context, String eventType, boolean isPrepareData) {
        Map<String, Object> userPresetFieldsMap = new HashMap<>();

        if ("user_setonce".equals(eventType)) {
            boolean isFirstStart = EventDataUtils.isFirstStartApp();
            if (isFirstStart) {
                // Marks the first start in the cache before the first-start fields are filled in.
                EventDataManager.cacheUtils.put("first_start_app", "1");
                boolean isCheckTime = EventDataManager.cacheUtils.getBoolean("is_calibration_time");
                // Reuses the elapsed realtime captured by the last getUserSystemFieldsMap call
                long currentTime = TimeCalibrationUtil.getTime(elapsedRealtime) / 1000;
                // Stored in seconds, matching __EVENT_TIME rather than __EVENT_MS.
                userPresetFieldsMap.put(FieldConstant.__FIRST_START_TIME.getName(), currentTime);
                if (isCheckTime) {
                    userPresetFieldsMap.put(FieldConstant.FIRST_START_TIME_ISCHECK.getName(), "1");
                    // The first-start time is cached under a different key depending on whether
                    // the clock was calibrated, so readers must check both keys.
                    EventDataManager.cacheUtils.putLong("__first_start_time", currentTime);
                } else {
                    userPresetFieldsMap.put(FieldConstant.FIRST_START_TIME_ISCHECK.getName(), "0");
                    EventDataManager.cacheUtils.putLong("__first_start_time_not_check", currentTime);
                }
                String regionCode = EventDataManager.cacheUtils.getString("_geo_cty");
                // A null region or store becomes an empty string, so both keys are always present
                // on a first start.
                if (regionCode != null) {
                    userPresetFieldsMap.put(FieldConstant.__REG.getName(), regionCode);
                    LogUtils.d(" =>  __REG: " + regionCode);
                } else {
                    userPresetFieldsMap.put(FieldConstant.__REG.getName(), "");
                    LogUtils.d(" =>  __REG: ");
                }
                String store = EventDataManager.cacheUtils.getString("APP_STORE");
                if (store != null) {
                    userPresetFieldsMap.put(FieldConstant.__STORE.getName(), store);
                    LogUtils.d(" => Get __STORE: " + store);
                } else {
                    userPresetFieldsMap.put(FieldConstant.__STORE.getName(), "");
                    LogUtils.d(" => Get __STORE: ");
                }
                int versionCode = AppUtils.getVersionCode(context);
                // The app version code is read from the Context at this moment and stored as a
                // string, e.g. 42 becomes "42".
                userPresetFieldsMap.put(FieldConstant.__FIRST_VERSION.getName(), String.valueOf(versionCode));
                LogUtils.d(" => Get __FIRST_VERSION: " + versionCode);
            }
        } else if ("user_add".equals(eventType)) {
            // user_add contributes only when preparing data, and then always an activity count of
            // 1.
            if (isPrepareData) {
                userPresetFieldsMap.put(FieldConstant.__ACTIVITE_DAYS.getName(), 1);
                LogUtils.d(TAG + " => Get __ACTIVITE_DAYS: 1");
            }
        } else if ("user_set".equals(eventType)) {
            if (isPrepareData) {
                String bid = EventDataManager.cacheUtils.getString("__bid");
                // Unlike the system map, a null bid adds no key here.
                if (bid != null) {
                    userPresetFieldsMap.put(FieldConstant.__BID.getName(), bid);
                    LogUtils.d(TAG + " => Get __BID: " + bid);
                }
            }
        }

        return userPresetFieldsMap;
    }


}
