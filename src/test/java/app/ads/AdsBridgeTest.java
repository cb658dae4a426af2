/*
 * Drives the AndroidWithUnity instance from getInstance through onCreate, ad calls and onDestroy
 * while idle advances the main looper's clock, then checks ad state, views and the recorded SDK
 * and Adjust calls. setUp clears the static state of AppLovinSdk and Adjust, so loads, failures
 * and recorded revenues or sharings do not carry over between tests. tearDown destroys the bridge
 * only while an activity is attached, since the same instance serves every test.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.FullscreenAd;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography;
import com.ralvalor.unity.game.androidsupport.AndroidWithUnity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The bridge's ad jobs on the AppLovin MAX stand-in. app.ads is instrumented so that its
 * System.nanoTime follows Robolectric's clock, which idleFor advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ads")
public class AdsBridgeTest {
    private final AndroidWithUnity bridge = AndroidWithUnity.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        AppLovinSdk.reset();
        Adjust.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (bridge.getActivity() != null) bridge.onDestroy();
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the given time, advancing the clock by
        // that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles until the condition holds; interstitial loads start on a background dispatcher. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 10 ms real sleep plus 50 ms of looper time, about 2 s real and 10
        // s simulated, before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MaxAdView banner() {
        // Looks only at direct children of the content view; returns null when no banner was
        // added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) return (MaxAdView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void bannerShowsAtBottomOnceLoadedAndHides() {
        bridge.onCreate(activity);
        idle(2000);
        bridge.showBanner(1);
        idle(100);
        MaxAdView view = banner();
        assertTrue(bridge.hasBanner());
        assertEquals(View.VISIBLE, view.getVisibility());
        // The banner is attached to the content view at the bottom, centred horizontally.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        assertTrue(view.isAutoRefreshing());

        bridge.hideBanner();
        idle(100);
        // Hiding makes the view invisible and stops auto refresh, but leaves the view attached.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertFalse(view.isAutoRefreshing());
    }

    @Test
    public void failedBannerLoadsRetryWithDoublingBackoffCappedAt64s() {
        // Loads at 0.15 s, then after 2, 4, 8, 16, 32, 64 and (capped) 64 s: the 8th load comes at 190.15 s.
        AppLovinSdk.failNextLoads(MaxAdFormat.BANNER, 7);
        bridge.onCreate(activity);
        // 189.9 s stops 0.25 s before the eighth load, and the next 500 ms passes it.
        idle(189_900);
        assertFalse(bridge.hasBanner());
        idle(500);
        assertTrue(bridge.hasBanner());
    }

    @Test
    public void interstitialNeedsLevel8AndWaits150sAfterClose() throws InterruptedException {
        bridge.onCreate(activity);
        bridge.showInterstitial("1");
        // At the starting level, a show request does nothing.
        idle(100);
        assertFalse(bridge.isInterstitialShow());

        bridge.setLevel(8);
        // Reaching level 8 starts an interstitial load on a background dispatcher, hence the
        // await.
        await(() -> bridge.hasInterstitial("8"));
        bridge.setLevel(7);
        // The same loaded ad is not offered at level 7.
        assertFalse(bridge.hasInterstitial("7"));

        bridge.setLevel(8);
        bridge.showInterstitial("8");
        idle(100);
        assertTrue(bridge.isInterstitialShow());
        idle(FullscreenAd.DISPLAY_MILLIS);
        assertFalse(bridge.isInterstitialShow());
        // 148 s after the close, the cooldown still hides the ad; 4 s more passes 150 s, and the
        // ad is offered again.
        idle(148_000);
        assertFalse(bridge.hasInterstitial("8"));
        idle(4_000);
        assertTrue(bridge.hasInterstitial("8"));
    }

    @Test
    public void cooldownEndsAfterMoreThanTwoLevelStartsAtLevel8() throws InterruptedException {
        bridge.onCreate(activity);
        bridge.setLevel(8);
        await(() -> bridge.hasInterstitial("8"));
        bridge.showInterstitial("8");
        // The extra second lets the show end; right after the close, the cooldown hides the next
        // ad.
        idle(FullscreenAd.DISPLAY_MILLIS + 1000);
        assertFalse(bridge.hasInterstitial("8"));

        bridge.setLevel(7);
        // A level start while the level is 7 does not count toward ending the cooldown.
        bridge.ga_startLevel("7");
        bridge.setLevel(8);
        bridge.ga_startLevel("8");
        // Two starts at level 8 are not yet more than two.
        bridge.ga_startLevel("9");
        assertFalse(bridge.hasInterstitial("8"));
        bridge.ga_startLevel("10");
        // The third start ends the cooldown long before 150 s.
        assertTrue(bridge.hasInterstitial("8"));
    }

    @Test
    public void rewardedVideoPlaysRewardsAndClearsRewardAtNextShow() {
        bridge.onCreate(activity);
        idle(2000);
        // Rewarded videos need no level: one is ready after two seconds.
        assertTrue(bridge.hasVideo("1"));
        assertFalse(bridge.isPlayingVideo());

        bridge.showRewardVideo("1", "coins");
        idle(100);
        assertTrue(bridge.isPlayingVideo());
        // Showing uses up the loaded video and records ad revenue with Adjust at once, before any
        // reward.
        assertFalse(bridge.hasVideo("1"));
        assertFalse(bridge.isVideoRewarded());
        assertEquals("applovin_max_sdk", Adjust.adRevenues.get(0).getSource());
        idle(FullscreenAd.DISPLAY_MILLIS);
        assertFalse(bridge.isPlayingVideo());
        // The reward is granted when the display ends.
        assertTrue(bridge.isVideoRewarded());

        idle(1000);
        // After a second for the next load, a new show clears the earlier reward flag.
        bridge.showRewardVideo("1", "coins");
        idle(100);
        assertFalse(bridge.isVideoRewarded());
    }

    @Test
    public void failedShowsEndTheShowAndLoadTheNextAd() throws InterruptedException {
        // One failed show per format: the bridge must end both shows and load replacements, which
        // the final await checks.
        AppLovinSdk.failNextShows(MaxAdFormat.REWARDED, 1);
        AppLovinSdk.failNextShows(MaxAdFormat.INTERSTITIAL, 1);
        bridge.onCreate(activity);
        bridge.setLevel(8);
        await(() -> bridge.hasVideo("1") && bridge.hasInterstitial("8"));
        bridge.showRewardVideo("1", "coins");
        bridge.showInterstitial("8");
        idle(100);
        assertFalse(bridge.isPlayingVideo());
        assertFalse(bridge.isInterstitialShow());
        await(() -> bridge.hasVideo("1") && bridge.hasInterstitial("8"));
    }

    @Test
    public void debuggerOnlyOnceInitialisedAndDestroyStopsTicksAndAds() {
        bridge.onCreate(activity);
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        bridge.showAdDebugView();
        // A debugger request made before initialisation finishes is ignored, not queued.
        assertEquals(0, sdk.getMediationDebuggerShows());
        idle(2000);
        bridge.showAdDebugView();
        assertEquals(1, sdk.getMediationDebuggerShows());

        bridge.showBanner(1);
        idle(100);
        MaxAdView view = banner();
        bridge.onDestroy();
        idle(1000);
        // onDestroy removes the banner from the view tree.
        assertNull(view.getParent());
        // ZERO means the main looper has no task left, so no retry or refresh timer survives
        // destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void consentGeographyReachesAdjustAsEea() {
        AppLovinSdk.consentGeography = ConsentFlowUserGeography.GDPR;
        bridge.onCreate(activity);
        idle(100);
        // GDPR geography maps to eea 1 under google_dma in the first recorded sharing.
        assertEquals("1", Adjust.thirdPartySharings.get(0).getGranularOptions().get("google_dma").get("eea"));
        bridge.onDestroy();

        AppLovinSdk.consentGeography = ConsentFlowUserGeography.OTHER;
        // The bridge is recreated on a new activity after onDestroy; the sharings list keeps the
        // first entry, so the second one is at index 1.
        bridge.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
        idle(100);
        assertEquals("0", Adjust.thirdPartySharings.get(1).getGranularOptions().get("google_dma").get("eea"));
    }
}
