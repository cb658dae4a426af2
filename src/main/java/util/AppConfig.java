/*
 * Loads the app config on background threads, trying the ServerConfig.checkUrls entries in order
 * until one answers with a 2xx. fetch moves to the next index only from onError, so a server that
 * answers with a body that does not parse ends the search. apply writes the flags into the
 * AppState for the app id, the country into PrefStore and the params into RemoteConfig. When every
 * URL fails, nothing is written.
 */
package util;

import app.tracking.AppState;
import app.tracking.ServerConfig;

import com.zenratra.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig.RemoteConfig;

/**
 * Fetches the app's config from ServerConfig.checkUrls (the next URL after a failure), in the
 * background: {"enabled": 1, "disabled_events": [...], "geo_cty": "..", "params": {...}}.
 */
public class AppConfig {
    private AppConfig() {
    }

    public static void setup(String appId) {
        fetch(appId, 0);
    }

    private static void fetch(String appId, int index) {
        if (index >= ServerConfig.checkUrls.length) {
            return;
        }
        Http.send(ServerConfig.checkUrls[index], Collections.singletonMap("appid", appId), null, true, new Http.Callback() {
            @Override
            public void onSuccess(Http.Result result) {
                try {
                    apply(appId, new JSONObject(result.body));
                } catch (JSONException | NullPointerException e) {
                    LogUtils.e("app config parse error:" + e.getMessage());
                }
            }

            @Override
            public void onError(Http.Result result) {
                LogUtils.d("app config error:" + result.code + ":" + result.message);
                fetch(appId, index + 1);
            }
        });
    }

    private static void apply(String appId, JSONObject config) {
        AppState state = AppState.forId(appId);
        // An absent enabled key counts as 1.
        state.enabled = config.optInt("enabled", 1);
        List<String> disabled = new ArrayList<>();
        JSONArray events = config.optJSONArray("disabled_events");
        // A missing array gives an empty list, which replaces any earlier one.
        for (int i = 0; events != null && i < events.length(); i++) {
            disabled.add(events.optString(i));
        }
        state.disabledEvents = disabled;
        // optString yields "" when the key is absent, so a previously stored country is kept.
        String country = config.optString("geo_cty");
        if (StringUtils.isNotEmpty(country)) {
            PrefStore.get().put("geo_cty", country);
        }
        // A config without params passes null, after which getParam returns null for every key.
        RemoteConfig.update(config.optJSONObject("params"));
    }
}
