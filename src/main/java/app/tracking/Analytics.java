/*
 * Records analytics events and user-profile operations for each app id and passes them to
 * EventUploader. init sets up preferences, device info, time sync and a foreground tracker, then
 * builds the default instance for the app id found in the manifest metadata. Each instance, when
 * built, resets its session counter, sends a one-time profile on the first start for its app id,
 * counts active days once the clock is synced, and logs a "launch" event. Instances are cached by
 * app id in a shared map, and the static helpers forward to the default instance. getInstance
 * returns null until init has run.
 */
package app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import analytics.EventUploader;

import listener.InitListener;

import util.AppConfig;
import util.ContextService;
import util.PrefStore;
import util.StartupTask;
import util.StringUtils;
import util.TimeSync;

import com.ralvalor.unity.game.androidsupport.MetaDataReader;
import com.zenratra.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    private static Context appContext;

    private static boolean initialized;

    private static InitListener callback;

    /**
     * Keyed by app id. getInstance and refreshAll change and read it only while holding its own
     * lock.
     */
    private static final Map<String, Analytics> instances = new HashMap<>();

    /**
     * Default instance, set by init. trackEventJsonStatic and setUserPropertiesStatic do nothing
     * while it is null, which includes when the manifest app id is empty.
     */
    private static Analytics instance;

    private static ForegroundTracker lifecycleCallbacks;

    private final String appId;

    private final AppState appState;

    /**
     * Elapsed-realtime mark taken at construction. ensureFirstStartTime uses it to back-date a
     * derived first-start time to the moment the instance was built.
     */
    private long createdAt;

    /**
     * Counts started activities. When the count drops back to zero after more than 15 seconds in
     * the foreground, it sends "eas_app_end" with the play time to every cached instance.
     */
    public static class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        private int startedCount = 0;
        private long foregroundSince = SystemClock.elapsedRealtime();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            this.startedCount++;
            // Only the transition from 0 to 1 starts a foreground span, so opening a second
            // activity does not reset the timer.
            if (this.startedCount == 1) {
                this.foregroundSince = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            this.startedCount--;
            // A stop with no matching start would otherwise push the count below zero, and the
            // next real start would then not be seen as the 0-to-1 transition.
            if (this.startedCount < 0) {
                this.startedCount = 0;
            }
            if (this.startedCount == 0 && this.foregroundSince != 0L) {
                // Example: foregroundSince 10000 ms and now 40500 ms gives 30500 / 1000 = 30 s,
                // which passes the check. Exactly 15 s does not.
                long playTimeSeconds = (SystemClock.elapsedRealtime() - this.foregroundSince) / 1000L;

                if (playTimeSeconds > 15) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("__play_time", playTimeSeconds);
                    // Every registered app id gets its own app-end event built from the same
                    // properties map.
                    for (Analytics sdk : Analytics.instances.values()) {
                        sdk.trackEvent("eas_app_end", props);
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        ForegroundTracker() {
        }
    }

    private Analytics(String appId) {
        this.appId = appId;
        this.appState = AppState.forId(this.appId);
        this.createdAt = SystemClock.elapsedRealtime();
        // The session counter returns to 0 each time an instance is built. Because instances are
        // cached, that happens once per app id per process.
        PrefStore.get().putInt("__session_id_" + appId, 0);
        // checkFirstAppStart sets a persisted flag, so this one-time profile is sent only by the
        // first construction ever made for this app id.
        if (checkFirstAppStart()) {
            // If the package lookup fails, the first version is sent as an empty string.
            String appVersion = "";
            try {
                appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e("app version not found: " + e.getMessage());
            }
            Map<String, Object> props = new HashMap<>();
            props.put("__first_version", appVersion);
            props.put("__reg", DeviceInfo.getInstance().geoCountry);
            props.put("__store", DeviceInfo.getInstance().storeName);
            trackUserOp("user_setonce", props);
        }
        // While time is not yet synced this does nothing. The sync listener set in init later
        // calls refreshAll, which retries it.
        trackDailyActive();
        trackEvent("launch", new HashMap<>());
    }

    private void trackDailyActive() {
        // Both the day comparison and the first-start time depend on the synced clock, so nothing
        // is recorded before the sync.
        if (!TimeSync.getInstance().synced) {
            return;
        }
        ensureFirstStartTime();
        if (isNewActiveDay()) {
            Map<String, Object> props = new HashMap<>();
            props.put("__activite_days", 1);
            trackUserOp("user_add", props);
        }
    }

    private void ensureFirstStartTime() {
        // A stored 0 means the first-start time is not yet set for this app id, so this block runs
        // at most once per app id after a successful write.
        if (PrefStore.get().getLong("__first_start_time_" + this.appId, 0L) == 0L) {
            // A positive value under the shared, app-independent key is copied, so every app id
            // reports the same first start.
            long firstStartTime = PrefStore.get().getLong("__first_start_time", 0L);
            if (firstStartTime > 0L) {
                LogUtils.d("firstStartTime put:" + firstStartTime);
                PrefStore.get().putLong("__first_start_time_" + this.appId, firstStartTime);
                this.appState.firstStartTime = firstStartTime;
                Map<String, Object> props = new HashMap<>();
                props.put("__first_start_time", firstStartTime);
                trackUserOp("user_setonce", props);
            } else {
                // Example: currentTimeMillis 100000, offset 2000, 12000 ms since construction
                // gives (100000 + 2000 - 12000) / 1000 = 90 seconds.
                firstStartTime = (System.currentTimeMillis() + TimeSync.getInstance().getTimeOffset() - (SystemClock.elapsedRealtime() - this.createdAt)) / 1000L;
                PrefStore.get().putLong("__first_start_time_" + this.appId, firstStartTime);
                this.appState.firstStartTime = firstStartTime;
                Map<String, Object> props = new HashMap<>();
                props.put("__first_start_time", firstStartTime);
                trackUserOp("user_setonce", props);
            }
        }
    }

    public static void init(Application context, InitListener cb) {
        appContext = context;
        callback = cb;
        // Setup runs only once. Later calls still replace appContext and callback, but do not call
        // onInitSuccess again.
        if (instance == null) {
            PrefStore.init(context);
            String appId = MetaDataReader.getMetaData(context, "EAS_APP_ID");
            DeviceInfo.getInstance().appId = appId;
            EventUploader.getInstance().start(appContext);
            DeviceInfo.getInstance().init(context);
            ContextService.getInstance().init(appContext);
            StartupTask.run();
            AppConfig.setup(appId);
            // Every time sync completes, the daily-active check is re-run for all cached
            // instances.
            TimeSync.getInstance().setOnSyncListener(() -> Analytics.refreshAll());
            // The guard keeps the tracker from being registered twice, which would double-count
            // each start and stop.
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new ForegroundTracker();
                ((Application) appContext.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            // This must be set before getInstance, which refuses to build anything while it is
            // false.
            initialized = true;
            instance = getInstance(appId);
            if (callback != null) {
                callback.onInitSuccess();
            }
        }
    }

    private boolean isNewActiveDay() {
        // The yyyyMMdd string orders year, month and day from most to least significant, so a
        // later day always parses to a larger integer.
        int current = Integer.parseInt(TimeSync.getInstance().formatDate("yyyyMMdd"));
        if (current > PrefStore.get().getInt("first_every_day_" + this.appId)) {
            PrefStore.get().putInt("first_every_day_" + this.appId, current);
            // The persisted per-app counter goes up by one, and the value returned is cached in
            // appState.
            this.appState.activeDays = PrefStore.increment("activite_days_" + this.appId, 1);
            return true;
        }
        return false;
    }

    private boolean checkFirstAppStart() {
        if (!PrefStore.get().getBoolean("first_start_app_" + this.appId)) {
            PrefStore.get().putBoolean("first_start_app_" + this.appId, true);
            return true;
        }
        return false;
    }

    private static void refreshAll() {
        // Under the lock getInstance holds while it builds an instance, so a sync that lands during
        // construction still reaches the new instance.
        synchronized (instances) {
            for (Analytics sdk : instances.values()) {
                sdk.trackDailyActive();
            }
        }
    }

    /**
     * These four deprecated entry points are empty, so calling any of them has no effect.
     */
    @Deprecated
    public static void legacyStart() {
    }

    @Deprecated
    public static void legacyResume() {
    }

    @Deprecated
    public static void legacyPause() {
    }

    @Deprecated
    public static void legacyEnd() {
    }

    public static void setDebug(boolean isDebug) {
        LogUtils.setDebug(isDebug);
    }

    /**
     * Both failure paths report through the init callback, if one is set, and return null. The
     * constructor runs inside the lock, so its tracking calls finish before refreshAll can iterate
     * the map.
     */
    public static Analytics getInstance(String appId) {
        if (!initialized) {
            if (callback != null) {
                callback.onInitFailed("not init");
            }
            return null;
        }
        if (StringUtils.isEmpty(appId)) {
            if (callback != null) {
                callback.onInitFailed("appId is NULL");
            }
            return null;
        }
        synchronized (instances) {
            Analytics sdk = instances.get(appId);
            if (sdk == null) {
                sdk = new Analytics(appId);
                instances.put(appId, sdk);
            }
            return sdk;
        }
    }

    private void enqueueEvent(EventData event) {
        EventUploader.getInstance().recordEvent(event);
    }

    public static void trackEventJsonStatic(String eventName, String propertiesJson) {
        if (instance == null) {
            return;
        }
        instance.trackEventJson(eventName, propertiesJson);
    }

    private void enqueueProfile(EventData event) {
        EventUploader.getInstance().recordUser(event);
    }

    public static void setUserPropertiesStatic(Map<String, Object> props) {
        if (instance == null) {
            return;
        }
        instance.setUserProperties(props);
    }

    /**
     * If the JSON is malformed, the stack trace is printed and the event is still recorded, with
     * null properties.
     */
    public void trackEventJson(String eventName, String propertiesJson) {
        JSONObject properties = null;
        if (StringUtils.isNotEmpty(propertiesJson)) {
            try {
                properties = new JSONObject(propertiesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        recordEvent(eventName, properties);
    }

    public void trackEvent(String eventName, Map<String, Object> props) {
        JSONObject properties = props != null ? new JSONObject(props) : null;
        recordEvent(eventName, properties);
    }

    /**
     * An instance is active only when init has completed and its AppState's enabled value is
     * exactly 1.
     */
    boolean isEnabled() {
        if (!initialized || this.appState.enabled != 1) {
            return false;
        }
        return true;
    }

    /**
     * The checks run in order: app disabled, empty name, name listed in disabledEvents. Each drops
     * the event with only a debug log.
     */
    public void recordEvent(String eventName, JSONObject properties) {
        if (!isEnabled()) {
            LogUtils.d("app enable:" + isEnabled());
            return;
        }
        if (StringUtils.isEmpty(eventName)) {
            LogUtils.d("eventName is NULL");
            return;
        }
        if (this.appState.disabledEvents.contains(eventName)) {
            LogUtils.d("disable event:" + eventName);
            return;
        }
        EventData event = new EventData();
        event.appId = this.appId;
        event.eventName = eventName;
        event.properties = properties;
        enqueueEvent(event);
    }

    /**
     * User operations pass only the enabled check. Neither the event-name checks nor the
     * disabled-event list apply to them.
     */
    public void trackUserOp(String userAction, Map<String, Object> props) {
        JSONObject properties = props != null ? new JSONObject(props) : null;
        recordUserOp(userAction, properties);
    }

    public void recordUserOp(String userAction, JSONObject properties) {
        if (!isEnabled()) {
            LogUtils.d("app enable:" + isEnabled());
            return;
        }
        EventData event = new EventData();
        event.appId = this.appId;
        event.userAction = userAction;
        event.properties = properties;
        enqueueProfile(event);
    }

    /**
     * Sends the map as a "user_set" operation, unlike the "user_setonce" and "user_add" operations
     * the class issues itself.
     */
    public void setUserProperties(Map<String, Object> props) {
        trackUserOp("user_set", props);
    }

}
