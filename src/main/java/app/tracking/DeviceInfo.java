/*
 * Collects device, app and stored identity values into one lazily created singleton that other
 * code reads as public fields. init needs PrefStore to be initialized and appId to be set first,
 * because it reads stored values and builds per-app keys from appId. Analytics.init does both
 * before calling it.
 */
package app.tracking;

import android.app.Application;
import android.content.Context;

import com.ralvalor.unity.game.androidsupport.MetaDataReader;

import util.DeviceUtils;
import util.IdGenerator;
import util.PrefStore;
import util.StringUtils;
import util.TimeSync;

public class DeviceInfo {
    private static DeviceInfo instance;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    public String appId;

    public int status = 1;

    public String deviceId = "";

    public String androidId = "";

    public String packageName = "";

    public String distinctId = "";

    public String fid = "";

    public String osVersion = "";

    public String brand = "";

    public String deviceType = "";

    public String screenHeight = "";

    public String screenWidth = "";

    public String model = "";

    public String sdkVersion = "";

    public String geoCountry = "";

    public String storeName = "";

    public String language = "";

    public int rootStatus = 1;

    public static int uploadIntervalSeconds = 25;

    public static int maxQueueSize = 50;

    /**
     * Taken from the first entry of ServerConfig.trackUrls when the class loads.
     */
    public static String defaultHost = ServerConfig.trackUrls[0];

    public void init(Context context) {
        this.deviceId = DeviceUtils.getDeviceId();
        this.androidId = DeviceUtils.getAndroidId(context);
        this.sdkVersion = "3.0.9";
        this.packageName = context.getPackageName();
        this.osVersion = DeviceUtils.getOsVersion();
        this.brand = DeviceUtils.getBrand();
        this.model = DeviceUtils.getModel();
        this.language = TimeSync.getLanguage();
        // Tablets report "pad" and everything else reports "phone".
        this.deviceType = DeviceUtils.isTablet(context) ? "pad" : "phone";
        this.storeName = MetaDataReader.getMetaData((Application) context, "APP_STORE");
        int[] screen = DeviceUtils.getScreenSize(context);
        this.screenWidth = String.valueOf(screen[0]);
        this.screenHeight = String.valueOf(screen[1]);
        // The value is inverted: 0 means rooted and 1 means not rooted.
        this.rootStatus = DeviceUtils.isRooted(context) ? 0 : 1;
        this.fid = PrefStore.get().getString("__fid");
        this.distinctId = PrefStore.get().getString("__did");
        this.geoCountry = PrefStore.get().getString("geo_cty");
        // The country falls back through two more stored keys, taking the first one that is not
        // empty.
        if (StringUtils.isEmpty(this.geoCountry)) {
            this.geoCountry = PrefStore.get().getString("_geo_cty");
        }
        if (StringUtils.isEmpty(this.geoCountry)) {
            this.geoCountry = PrefStore.get().getString("__reg_reo_count");
        }
        // The distinct id is generated only when none is stored, then saved, so it stays the same
        // across launches.
        if (StringUtils.isEmpty(this.distinctId)) {
            this.distinctId = IdGenerator.generateId();
            PrefStore.get().put("__did", this.distinctId);
        }
        // The app id is appended with no separator. The per-app id is seeded from the shared value
        // only when the per-app key is unset and the shared value is positive.
        String key = "user__lifetime_session_id" + this.appId;
        if (PrefStore.get().getLong(key, 0L) == 0L) {
            long globalId = PrefStore.get().getLong("__lifetime_session_id", 0L);
            if (globalId > 0L)
                PrefStore.get().putLong(key, globalId);

        }
        // The same seeding applies to the event key, which is seeded from the value stored under
        // "user_lifetime_session_id".
        key = "event__lifetime_session_id" + this.appId;
        if (PrefStore.get().getLong(key, 0L) == 0L) {
            long globalId = PrefStore.get().getLong("user_lifetime_session_id", 0L);
            if (globalId > 0L)
                PrefStore.get().putLong(key, globalId);

        }
    }
}
