/*
 * Static holder written by AppConfig and read by callers; no instances exist.
 */
package remoteconfig;

import org.json.JSONObject;

import util.PrefStore;

/** The online parameters and country util.AppConfig fetched from the app config. */
public class RemoteConfig {
    private static volatile JSONObject params;

    private RemoteConfig() {
    }

    public static void update(JSONObject onlineParams) {
        params = onlineParams;
    }

    /** The parameter as text, or null when it is absent or nothing was fetched yet. */
    public static String getParam(String key) {
        // Reads the volatile field once, so a concurrent update cannot swap the object between the
        // has and optString calls.
        JSONObject current = params;
        return current != null && current.has(key) ? current.optString(key) : null;
    }

    /**
     * Empty string until AppConfig has stored a geo_cty value.
     */
    public static String getCountryCode() {
        return PrefStore.get().getString("geo_cty");
    }
}
