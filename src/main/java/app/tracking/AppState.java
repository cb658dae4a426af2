/*
 * Holds per-app tracking state: an enabled flag, disabled event names, and counters loaded from
 * PrefStore at construction. forId caches one object per id under a lock, so every caller shares
 * and changes the same instance.
 */
package app.tracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.PrefStore;

public class AppState {

    private static final Map<String, AppState> cache = new HashMap<>();

    /**
     * Analytics treats only the value 1 as enabled.
     */
    public int enabled = 1;

    public List<String> disabledEvents = new ArrayList<>(0);

    public String bid = "";

    public String appId;

    public long firstStartTime;

    /**
     * Starts from the stored counter. Analytics.isNewActiveDay updates it after incrementing that
     * counter.
     */
    public int activeDays;

    public AppState(String id) {
        this.appId = id;
        this.bid = PrefStore.get().getString("__bid_" + this.appId);
        this.activeDays = PrefStore.get().getInt("activite_days_" + this.appId, 0);
        this.firstStartTime = PrefStore.get().getLong("__first_start_time_" + this.appId, 0L);
    }

    public static AppState forId(String id) {
        synchronized (cache) {
            AppState state = cache.get(id);
            if (state == null) {
                state = new AppState(id);
                cache.put(id, state);
            }
            return state;
        }
    }

}
