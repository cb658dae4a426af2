/*
 * Exercises the tracking Analytics singleton end to end, with the bridge starting it and the
 * loopback collector receiving its uploads. Before each case, startAnalytics gives the collector a
 * config for APP that enables tracking and disables blocked_evt, notes whether Analytics already
 * existed, and then runs bridge.onCreate. Calls go through the bridge, and the assertions poll the
 * collector's stored batches with await or awaitRow until a matching row appears or 40 s pass.
 * rows keeps only rows whose __did equals this device's distinctId, so rows uploaded by other
 * sandboxes never count.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import analytics.EventStore;

import android.app.Activity;

import com.ralvalor.unity.game.androidsupport.AndroidWithUnity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.CollectorServer;
import standin.StandinServers;
import util.AppConfig;
import util.PrefStore;
import util.StringUtils;

/**
 * The EAS analytics, started by the bridge, against the loopback collector. Analytics is
 * a process-wide singleton that another test may have started already, so each case works whether
 * or not its init is the first.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final String APP = "eas_demo_app";
    private static final CollectorServer COLLECTOR = StandinServers.COLLECTOR;
    private final AndroidWithUnity bridge = AndroidWithUnity.getInstance();
    /**
     * True when no Analytics for APP existed before this case's onCreate; read by the first case
     * to decide whether the config must be fetched again.
     */
    private boolean firstInit;

    @Before
    public void startAnalytics() throws Exception {
        StandinServers.start();
        // Set before onCreate so that the config fetched during init already carries enabled 1 and
        // the blocked_evt entry.
        COLLECTOR.setConfig(APP, "{\"enabled\":1,\"disabled_events\":[\"blocked_evt\"]}");
        // Read before bridge.onCreate, because onCreate is what creates the instance.
        firstInit = Analytics.getInstance(APP) == null;
        bridge.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        bridge.onDestroy();
    }

    @Test
    public void initRecordsAndBridgeCallsReachCollectorUnlessDisabled() throws Exception {
        // When init ran in an earlier test, its config fetch did not see this case's collector
        // config, so AppConfig.setup fetches it again; either way the await holds the track calls
        // until blocked_evt is in the disabled list.
        if (!firstInit) {
            AppConfig.setup(APP);
        }
        await(() -> AppState.forId(APP).disabledEvents.contains("blocked_evt"));
        bridge.easTrack("blocked_evt", "{}");
        // setConfig waits until AppState shows the new enabled value, so the two calls after it
        // run with tracking off and the calls after the next switch run with it back on.
        setConfig("{\"enabled\":0}", () -> AppState.forId(APP).enabled == 0);
        bridge.easTrack("while_off", "{}");
        bridge.eas_setUserProp("while_off", 1);
        setConfig("{\"enabled\":1}", () -> AppState.forId(APP).enabled == 1);
        bridge.easTrack("level_up", "{\"lv\":3}");
        // The props string is cut short; the assertion below expects the row still to arrive, with
        // props null.
        bridge.easTrack("bad_json", "{\"lv\":");
        bridge.eas_setUserProp("ad_value", 2);

        assertEquals(3, awaitRow(false, r -> "level_up".equals(r.optString("__event_name"))).getJSONObject("props").getInt("lv"));
        JSONObject bad = awaitRow(false, r -> "bad_json".equals(r.optString("__event_name")));
        assertTrue(bad.isNull("props"));
        awaitRow(true, r -> "user_set".equals(r.optString("__data_type")) && props(r).optInt("ad_value") == 2);
        // A launch event is expected from init itself; no call in this case sends it.
        awaitRow(false, r -> "launch".equals(r.optString("__event_name")));
        // Sent once: the first-start setonce values, and the daily user_add once the clock is synced.
        assertEquals(1, rows(true, r -> "user_setonce".equals(r.optString("__data_type")) && "google_play".equals(props(r).optString("__store"))
                && "1.0.0".equals(props(r).optString("__first_version"))).size());
        assertEquals(1, rows(true, r -> "user_add".equals(r.optString("__data_type")) && props(r).optInt("__activite_days") == 1).size());
        assertTrue(rows(true, r -> props(r).optLong("__first_start_time") > 0).size() > 0);
        // Neither the blocked event nor the calls made while disabled may reach the collector, as
        // event rows here or as a user property key on the next line.
        assertEquals(0, rows(false, r -> r.optString("__event_name").matches("blocked_evt|while_off")).size());
        assertEquals(0, rows(true, r -> props(r).has("while_off")).size());
    }

    @Test
    public void storedGeoCountryIsKept() {
        // Both values are written before DeviceInfo.init runs, so the case passes only if init
        // keeps the stored geo_cty value rather than replacing it.
        PrefStore.get().put("geo_cty", "DE");
        PrefStore.get().put("__reg_reo_count", "7");
        DeviceInfo.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals("DE", DeviceInfo.getInstance().geoCountry);
    }

    @Test
    public void foregroundSpanOver15SecondsSendsAppEnd() throws Exception {
        // The tracker init registers sits on the Application of the test that ran init first.
        Analytics.ForegroundTracker tracker = new Analytics.ForegroundTracker();
        // Trace: the first span is exactly 15 s and the second 16.9 s, read from the shadowed
        // clock. Only the second yields eas_app_end, with __play_time 16, so a 15 s span sends
        // nothing and play time is cut to whole seconds.
        tracker.onActivityStarted(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        tracker.onActivityStopped(null);
        tracker.onActivityStarted(null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(16900));
        tracker.onActivityStopped(null);

        awaitRow(false, r -> "eas_app_end".equals(r.optString("__event_name")) && props(r).optLong("__play_time") == 16);
        assertEquals(0, rows(false, r -> "eas_app_end".equals(r.optString("__event_name")) && props(r).optLong("__play_time") == 15).size());
    }

    @Test
    public void uploadsAtQueueSizeAndRetriesFailedSendFromCache() throws Exception {
        // Let the rows of init go out first (the clock is synced then): a check made while a send
        // is in flight is skipped.
        awaitRow(false, r -> "launch".equals(r.optString("__event_name")));
        // Nothing may be queued in EventStore or cached in data_cache before the counting starts;
        // the sleep leaves a margin after both are empty.
        await(() -> EventStore.getInstance(null).getEventCount() == 0 && StringUtils.isBlank(PrefStore.get().getString("data_cache")));
        Thread.sleep(300);
        // Baseline for the failure count, so the later await waits for exactly one new failed
        // send.
        int failed = COLLECTOR.failed();
        try {
            // maxQueueSize is static and shared, so the third track should trigger an upload at
            // once; this is checked by the 5 s bound and by all three q events sharing one batch.
            DeviceInfo.maxQueueSize = 3;
            long start = System.currentTimeMillis();
            for (String name : new String[]{"q1", "q2", "q3"}) {
                bridge.easTrack(name, null);
            }
            awaitRow(false, r -> "q3".equals(r.optString("__event_name")));
            assertTrue("sent before the 25 s timer", System.currentTimeMillis() - start < 5000);
            CollectorServer.Batch batch = batchWith("q3");
            assertEquals(3, countIn(batch, "q[123]"));

            // The collector fails the next upload, and with a queue size of 1 that upload is r1's
            // own. The case expects r1 to arrive exactly once after the retry and data_cache to be
            // empty afterwards.
            COLLECTOR.failNext(1);
            DeviceInfo.maxQueueSize = 1;
            bridge.easTrack("r1", "{}");
            await(() -> COLLECTOR.failed() == failed + 1);
            awaitRow(false, r -> "r1".equals(r.optString("__event_name")));
            assertEquals(1, rows(false, r -> "r1".equals(r.optString("__event_name"))).size());
            await(() -> StringUtils.isBlank(PrefStore.get().getString("data_cache")));
        } finally {
            // Restored even when an assertion fails, because later cases share the static value.
            DeviceInfo.maxQueueSize = 50;
        }
    }

    /**
     * Publishes the config, has AppConfig fetch it, then blocks until the applied check holds, so
     * calls made after it see the new state.
     */
    private static void setConfig(String json, BooleanSupplier applied) throws Exception {
        COLLECTOR.setConfig(APP, json);
        AppConfig.setup(APP);
        await(applied);
    }

    /**
     * Returns an empty object when props is missing or null, so the chained optInt and optString
     * calls in the predicates never hit null.
     */
    private static JSONObject props(JSONObject row) {
        JSONObject props = row.optJSONObject("props");
        return props != null ? props : new JSONObject();
    }

    /** Rows of this sandbox's Analytics (a test with another Robolectric config runs its own). */
    private static List<JSONObject> rows(boolean users, Predicate<JSONObject> match) {
        List<JSONObject> found = new ArrayList<>();
        for (CollectorServer.Batch batch : COLLECTOR.batches()) {
            // users selects the batch's user rows; otherwise its event rows are scanned.
            JSONArray array = users ? batch.users : batch.events;
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (DeviceInfo.getInstance().distinctId.equals(row.optString("__did")) && match.test(row)) {
                    found.add(row);
                }
            }
        }
        return found;
    }

    /**
     * Returns the first batch holding an event whose name matches, or null when none does; name is
     * used as a regex by countIn.
     */
    private static CollectorServer.Batch batchWith(String name) {
        for (CollectorServer.Batch batch : COLLECTOR.batches()) {
            if (countIn(batch, name) > 0) {
                return batch;
            }
        }
        return null;
    }

    private static int countIn(CollectorServer.Batch batch, String namePattern) {
        int n = 0;
        for (int i = 0; i < batch.events.length(); i++) {
            // String.matches must match the whole name, so q[123] counts q1, q2 and q3 but not a
            // name such as q10.
            n += batch.events.optJSONObject(i).optString("__event_name").matches(namePattern) ? 1 : 0;
        }
        return n;
    }

    /** Waits up to 40 s: the upload timer fires every 25 s. */
    private static JSONObject awaitRow(boolean users, Predicate<JSONObject> match) throws Exception {
        await(() -> !rows(users, match).isEmpty());
        // rows is evaluated again, and the first match in collector order is returned.
        return rows(users, match).get(0);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls every 100 ms against the wall clock and calls fail once 40 s have passed without
        // the condition holding.
        for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
