/*
 * Checks the bridge's jobs besides ads: player flags kept in the AD shared preferences, device
 * queries, intents for feedback, share and rating, and the purchase check. Before each case, setUp
 * starts the servers, creates an activity, runs bridge.onCreate and drains the main looper so
 * posted start-up tasks have finished. tearDown calls onDestroy only while an activity is
 * attached, because some cases call it themselves.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import iap.IapManager;
import standin.StandinServers;

/** The bridge's player flags, device queries, intents and purchase check. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Purchase JSON whose orderId is filled in by String.format, so each check can use its own
     * order.
     */
    private static final String PURCHASE = "{\"orderId\":\"%s\",\"packageName\":\"com.ralvalor.game\","
            + "\"productId\":\"gold_100\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok\"}";
    private static final String SKU = "{\"productId\":\"gold_100\",\"price\":\"$0.99\","
            + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";

    private final AndroidWithUnity bridge = AndroidWithUnity.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge.onCreate(activity);
        idle();
    }

    @After
    public void tearDown() {
        if (bridge.getActivity() != null) bridge.onDestroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerFlagsStayInAdPreferencesAcrossNewStart() {
        // Every flag starts off and the main page UI starts at 0.
        assertFalse(bridge.isADRemoved() || bridge.hasGoldenAim() || bridge.isPlayerHasBeginnerPack("3"));
        assertEquals(0, bridge.getMainPageUI());
        bridge.removeAD(true);
        bridge.giveGoldenAim();
        bridge.setMainPageUI(2);
        bridge.giveBeginnerPack("3");
        // The bridge is destroyed and recreated on a new activity, so the flags below have to be
        // read back from storage.
        bridge.onDestroy();

        bridge.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(bridge.isADRemoved() && bridge.hasGoldenAim() && bridge.isPlayerHasBeginnerPack("3"));
        assertFalse(bridge.isPlayerHasBeginnerPack("4"));
        assertEquals(2, bridge.getMainPageUI());
        // The beginner pack is stored per pack id, under beginner_pack_3 in the AD preferences.
        assertTrue(activity.getSharedPreferences("AD", 0).getBoolean("beginner_pack_3", false));
    }

    @Test
    public void deviceQueries() {
        assertFalse(bridge.isCharging());
        // isCharging follows the latest sticky ACTION_BATTERY_CHANGED status: CHARGING and FULL
        // count as charging and DISCHARGING does not.
        int[][] statuses = {{BatteryManager.BATTERY_STATUS_CHARGING, 1}, {BatteryManager.BATTERY_STATUS_FULL, 1},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0}};
        for (int[] s : statuses) {
            activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, s[0]));
            assertEquals("status " + s[0], s[1] == 1, bridge.isCharging());
        }

        // Play services count as available only once the package com.google.android.gms is
        // installed.
        assertFalse(bridge.isGooglePlayServicesAvailable());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(bridge.isGooglePlayServicesAvailable());

        // The banner height follows display density: 100 at density 2 and 150 at density 3, which
        // is 50 dp either way.
        activity.getResources().getDisplayMetrics().density = 2f;
        assertEquals(100f, bridge.getBannerHeight(), 0.01f);
        activity.getResources().getDisplayMetrics().density = 3f;
        assertEquals(150f, bridge.getBannerHeight(), 0.01f);

        assertEquals(activity.getFilesDir().getAbsolutePath(), bridge.getPersistentDataPath());
        bridge.onDestroy();
        // The data path comes from the attached activity, so it is null after onDestroy.
        assertNull(bridge.getPersistentDataPath());
    }

    @Test
    public void feedbackShareAndRateIntents() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // With no app resolving mailto, feedback opens a chooser around a message/rfc822 send;
        // once an app resolves it, a direct SENDTO goes to the feedback address.
        bridge.sendFeedback("Hi");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
        bridge.sendFeedback("Hi");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"feedback@studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        bridge.share();
        // Share also goes through a chooser; its text must hold the store page link for this
        // package.
        Intent shared = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));

        // When called from another thread, showRate starts nothing until the main looper runs, so
        // the rating intent is posted to the main thread.
        Thread unity = new Thread(bridge::showRate);
        unity.start();
        unity.join();
        assertNull(shadow.getNextStartedActivity());
        idle();
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
    }

    @Test
    public void purchaseCheckAnswersNotVerifiedUnlessTestMarksOrder() {
        // Purchase JSON that cannot be parsed starts no check and leaves the state at 0.
        bridge.VerifyIapPurchase("{\"orderId\":", "sig", SKU);
        assertFalse(bridge.isIapVerifying());
        assertEquals(0, bridge.getIapVerifyState());

        bridge.VerifyIapPurchase(String.format(PURCHASE, "GPA.1"), "sig", SKU);
        // A valid purchase is verifying until the looper runs, then ends in state 2; an order
        // passed to markVerified first ends in state 1.
        assertTrue(bridge.isIapVerifying());
        assertEquals(0, bridge.getIapVerifyState());
        idle();
        assertFalse(bridge.isIapVerifying());
        assertEquals(2, bridge.getIapVerifyState());

        IapManager.getInstance().markVerified("GPA.2");
        bridge.VerifyIapPurchase(String.format(PURCHASE, "GPA.2"), "sig", SKU);
        idle();
        assertEquals(1, bridge.getIapVerifyState());
    }
}
