/*
 * Robolectric tests of EventStore's reading rules: how user rows are merged and how event times
 * recorded before the clock sync are rebased. PrefStore is initialised before the store is built.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import app.tracking.AppState;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandinServers;
import util.PrefStore;
import util.TimeSync;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    private EventStore store;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PrefStore.init(app);
        store = new EventStore(app);
    }

    @Test
    public void userRowsMergePerAppAndActionAndAreDeletedOnceRead() throws Exception {
        // setonce keeps the first value per key but adds new keys: k stays 1 and m is added.
        save("a", "user_setonce", "{\"k\":1}");
        save("a", "user_setonce", "{\"k\":2,\"m\":1}");
        // set lets later values win per key and keeps untouched ones: s becomes 2 and t stays 1.
        save("a", "user_set", "{\"s\":1,\"t\":1}");
        save("a", "user_set", "{\"s\":2}");
        // add sums the numeric values 1.5 and 2 into the string 3.50; the text values abc and many
        // do not appear in the result.
        save("a", "user_add", "{\"n\":1.5}");
        save("a", "user_add", "{\"n\":2,\"x\":\"abc\"}");
        save("a", "user_add", "{\"n\":\"many\"}");
        // Another app's row stays separate, which gives four merged rows.
        save("b", "user_set", "{\"s\":9}");

        JSONArray merged = store.getUserData();
        assertEquals(4, merged.length());
        assertEquals("{\"k\":1,\"m\":1}", find(merged, "a", "user_setonce").toString());
        assertEquals("{\"s\":2,\"t\":1}", find(merged, "a", "user_set").toString());
        assertEquals("{\"n\":\"3.50\"}", find(merged, "a", "user_add").toString());
        assertEquals("{\"s\":9}", find(merged, "b", "user_set").toString());
        // A second read is empty because reading deleted the rows.
        assertEquals(0, store.getUserData().length());
    }

    @Test
    public void rowsRecordedBeforeSyncAreRebasedOnRead() throws Exception {
        StandinServers.start();
        TimeSync.getInstance().start();
        // Waits up to 200 × 100 ms for the first sync with the local servers.
        for (int i = 0; i < 200 && !TimeSync.getInstance().synced; i++) {
            Thread.sleep(100);
        }
        AppState.forId("a").firstStartTime = 1234;
        AppState.forId("a").activeDays = 3;
        // Elapsed time at recording, taken before the clock is advanced a minute.
        long recordedAt = SystemClock.elapsedRealtime();
        store.saveData("event", new JSONObject().put("__appid", "a").put("__data_status", 1)
                .put("elapsed_real_time", recordedAt).put("__event_ms", 5).put("__first_start_time", 0));
        store.saveData("event", new JSONObject().put("__appid", "a").put("__data_status", 2)
                .put("elapsed_real_time", recordedAt).put("__event_ms", 6));
        // A status-1 row with elapsed time 0, which the test expects to be left as it is.
        store.saveData("event", new JSONObject().put("__appid", "a").put("__data_status", 1)
                .put("elapsed_real_time", 0).put("__event_ms", 7));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The first row happened a minute before now in server time.
        long expected = TimeSync.getInstance().getServerTime() - 60_000;

        // Asks for two rows, which come back in save order.
        JSONArray rows = store.queryData("event", 2);
        JSONObject rebased = rows.getJSONObject(0);
        // Rebasing sets status 3, recomputes both times, and fills first start time and active
        // days from AppState, replacing the stored 0.
        assertEquals(3, rebased.getInt("__data_status"));
        assertTrue(Math.abs(rebased.getLong("__event_ms") - expected) < 2000);
        assertEquals(rebased.getLong("__event_ms") / 1000, rebased.getLong("__event_time"));
        assertEquals(1234, rebased.getLong("__first_start_time"));
        assertEquals(3, rebased.getInt("__activite_days"));
        // The status-2 row keeps its time but loses elapsed_real_time.
        assertEquals(6, rows.getJSONObject(1).getLong("__event_ms"));
        assertFalse(rows.getJSONObject(1).has("elapsed_real_time"));

        // A limit of -1 returns the one row left, still status 1 with time 7, and the count
        // afterwards shows that every read row was removed.
        rows = store.queryData("event", -1);
        assertEquals(1, rows.length());
        assertEquals(7, rows.getJSONObject(0).getLong("__event_ms"));
        assertEquals(1, rows.getJSONObject(0).getInt("__data_status"));
        assertEquals(0, store.getEventCount());
    }

    /**
     * Saves a user row for the app and action with the given props.
     */
    private void save(String appId, String action, String props) throws Exception {
        store.saveData("user", new JSONObject().put("__appid", appId).put("__data_type", action).put("props", new JSONObject(props)));
    }

    /**
     * Returns the props of the first row that matches the app and action, or null.
     */
    private static JSONObject find(JSONArray rows, String appId, String action) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (appId.equals(row.optString("__appid")) && action.equals(row.optString("__data_type"))) {
                return row.optJSONObject("props");
            }
        }
        return null;
    }
}
