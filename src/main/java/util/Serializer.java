/*
 * One static method maps an EventData, the app's AppState and the DeviceInfo singleton into a flat
 * JSON row. Each call advances two persisted counters in PrefStore, so every serialization of a
 * record uses up new session ids.
 */
package util;

import app.tracking.AppState;
import app.tracking.DeviceInfo;
import app.tracking.EventData;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns a record into the JSON row EventStore keeps and the collector receives. */
public class Serializer {
    private Serializer() {
    }

    /**
     * __data_type is the user action for user rows and "track" for events (named by
     * __event_name). __data_status is the record's dataStatus: 1 before the clock was synced, so
     * EventStore rebases its times from elapsed_real_time, 2 after. Session ids count the records
     * of this launch (per app) and of all launches (per app and category).
     */
    public static JSONObject toJson(EventData event) throws JSONException {
        DeviceInfo device = DeviceInfo.getInstance();
        AppState state = AppState.forId(event.appId);
        JSONObject obj = new JSONObject();
        obj.put("__appid", event.appId);
        obj.put("__data_type", event.userAction != null ? event.userAction : "track");
        if (event.eventName != null) {
            obj.put("__event_name", event.eventName);
        }
        // JSONObject.NULL keeps the props key present; putting a plain null would remove the key.
        obj.put("props", event.properties != null ? event.properties : JSONObject.NULL);
        // Milliseconds are divided down to whole seconds, e.g. 5_999 ms gives 5.
        obj.put("__event_time", event.serverTime / 1000);
        obj.put("__event_ms", event.serverTime);
        obj.put("elapsed_real_time", event.elapsedTime);
        obj.put("__data_status", event.dataStatus);
        obj.put("__first_start_time", state.firstStartTime);
        // Active days are added only to rows of category event.
        if ("event".equals(event.category)) {
            obj.put("__activite_days", state.activeDays);
        }
        // increment returns the updated count, so the first record of an app gets 1.
        obj.put("__session_id", PrefStore.increment("__session_id_" + event.appId, 1));
        // Key example: category event and app a give event__lifetime_session_ida.
        String lifetimeKey = event.category + "__lifetime_session_id" + event.appId;
        // A missing key starts from 0, so the first id is 1, and the stored counter persists
        // across launches.
        long lifetimeId = PrefStore.get().getLong(lifetimeKey, 0L) + 1;
        PrefStore.get().putLong(lifetimeKey, lifetimeId);
        obj.put("__lifetime_session_id", lifetimeId);
        obj.put("__bid", state.bid);
        // The remaining fields are copied from DeviceInfo as it holds them at this moment.
        obj.put("__did", device.distinctId);
        obj.put("__fid", device.fid);
        obj.put("__device_id", device.deviceId);
        obj.put("__android_id", device.androidId);
        obj.put("__package", device.packageName);
        obj.put("__os_version", device.osVersion);
        obj.put("__brand", device.brand);
        obj.put("__model", device.model);
        obj.put("__device_type", device.deviceType);
        obj.put("__screen_width", device.screenWidth);
        obj.put("__screen_height", device.screenHeight);
        obj.put("__sdk_version", device.sdkVersion);
        obj.put("__language", device.language);
        obj.put("__store", device.storeName);
        obj.put("__reg", device.geoCountry);
        obj.put("__root", device.rootStatus);
        return obj;
    }
}
