/*
 * Checks how shown ads become revenue reports, reading the events, ad revenues and user properties
 * held by the Firebase and Adjust classes. setUp resets AppLovin and Adjust state and clears the
 * Firebase lists, since these outlive a single case. The first case goes through the bridge with
 * an ad revenue of 100 set on AppLovinSdk. The second drives AdRevenueTracker and EcpmTracker
 * directly with chosen prices and checks the running total, the threshold events and the Adjust
 * tokens.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandinServers;

/** Ad revenue through AdRevenueTracker and EcpmTracker (BridgeStartTest covers the cached Adjust events). */
@RunWith(RobolectricTestRunner.class)
public class AdRevenueTrackingTest {
    private final AndroidWithUnity bridge = AndroidWithUnity.getInstance();
    private Activity activity;
    private FirebaseAnalytics firebase;

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        AppLovinSdk.reset();
        Adjust.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        firebase = FirebaseAnalytics.getInstance(activity);
        firebase.events.clear();
        firebase.userProperties.clear();
    }

    @After
    public void tearDown() {
        // onDestroy runs only when an activity is still attached.
        if (bridge.getActivity() != null) bridge.onDestroy();
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock by the given span and runs the tasks due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> e : firebase.events) names.add(e.first);
        return names;
    }

    private Bundle event(String name) {
        for (Pair<String, Bundle> e : firebase.events) if (e.first.equals(name)) return e.second;
        return null;
    }

    private static List<String> adjustTokens() {
        List<String> tokens = new ArrayList<>();
        for (AdjustEvent e : Adjust.events) tokens.add(e.getEventToken());
        return tokens;
    }

    @Test
    public void shownRewardedAdTracksRevenueAndPaidRevenueReachesFirebaseAndAdjust() {
        // Trace: a revenue of 100 counts 100 / 1000 = 0.1, which reaches the first threshold and
        // yields total_ad_value_001, Total_Ads_Revenue_001 with value 0.1 in USD, ad_value 0.1 and
        // a single Adjust event.
        AppLovinSdk.adRevenue = 100;
        bridge.onCreate(activity);
        // The 2 s idle lets the tasks onCreate posted run before the ad is shown.
        idle(2000);
        bridge.showRewardVideo("1", "coins");
        idle(100);

        assertEquals(0.1, event("Total_Ads_Revenue_001").getDouble("value"), 1e-6);
        assertEquals("USD", event("Total_Ads_Revenue_001").getString("currency"));
        assertTrue(eventNames().contains("total_ad_value_001"));
        assertEquals("0.1", firebase.userProperties.get("ad_value"));
        assertEquals(List.of("qd5in4"), adjustTokens());
        assertEquals(0.1f, bridge.getAdValue(), 1e-6f);

        // Unlike the threshold events, the impression and the Adjust revenue carry the raw 100,
        // and both report the same ad unit name.
        Bundle impression = event("ad_impression");
        assertEquals("appLovin", impression.getString("ad_platform"));
        assertEquals("AppLovin", impression.getString("ad_source"));
        AdjustAdRevenue revenue = Adjust.adRevenues.get(0);
        assertEquals(impression.getString("ad_unit_name"), revenue.getAdRevenueUnit());
        assertEquals(100, impression.getDouble("value"), 0);
        assertEquals("applovin_max_sdk", revenue.getSource());
        assertEquals(100, revenue.getRevenue(), 0);
        assertEquals("USD", revenue.getCurrency());
        assertEquals("AppLovin", revenue.getAdRevenueNetwork());
        assertNull(revenue.getAdRevenuePlacement());
    }

    @Test
    public void bucketEdgesBannerAndSeveralThresholdsInOneImpression() {
        bridge.onCreate(activity);
        idle(100);
        EcpmTracker ecpm = new EcpmTracker(bridge);
        AdRevenueTracker tracker = new AdRevenueTracker(bridge, ecpm);

        // A banner impression neither adds to the total nor sends anything.
        tracker.onAdShow(AdType.banner, 100);
        assertEquals(0, ecpm.getTotalPrice(), 0);
        assertTrue(firebase.events.isEmpty() && firebase.userProperties.isEmpty());

        // Price -> bucket value; the lifetime total grows by value / 1000.
        float[][] cases = {{0, 0.005f}, {0.01f, 0.015f}, {3.7f, 3.5f}, {-1, 0}};
        // Trace: price 0 counts as 0.005, 0.01 as 0.015, 3.7 as 3.5 and -1 as 0, so the total
        // grows by 3.52 / 1000 and stays far below the first 0.1 threshold.
        for (float[] c : cases) {
            float before = ecpm.getTotalPrice();
            tracker.onAdShow(AdType.video, c[0]);
            assertEquals("price " + c[0], c[1] / 1000, ecpm.getTotalPrice() - before, 1e-8f);
        }
        assertTrue(firebase.events.isEmpty());

        // Price 100 counts 0.1 each: the 2nd impression reaches 0.1 and 0.2, the 4th 0.1, 0.2, 0.4.
        for (int i = 0; i < 4; i++) tracker.onAdShow(AdType.interstitials, 100);
        // Each impression sends total_ad_value with its own number, followed by one
        // Total_Ads_Revenue event for each threshold it reaches.
        assertEquals(List.of(
                "total_ad_value_001", "Total_Ads_Revenue_001",
                "total_ad_value_002", "Total_Ads_Revenue_001", "Total_Ads_Revenue_002",
                "total_ad_value_003", "Total_Ads_Revenue_001", "Total_Ads_Revenue_003",
                "total_ad_value_004", "Total_Ads_Revenue_001", "Total_Ads_Revenue_002", "Total_Ads_Revenue_004"),
                eventNames());
        // One Adjust event per Total_Ads_Revenue event, with the same token for the same suffix:
        // 001 sends four times, 002 twice, and 003 and 004 once each.
        assertEquals(List.of("qd5in4", "qd5in4", "hvorlj", "qd5in4", "upfy4b", "qd5in4", "hvorlj", "w55sw8"),
                adjustTokens());
        // Trace: 0.00352 from the video loop plus 4 × 0.1 gives 0.40352, which the user property
        // shows rounded to four decimals.
        assertEquals("0.4035", firebase.userProperties.get("ad_value"));
        assertEquals(0.40352f, bridge.getAdValue(), 1e-6f);
    }
}
