/*
 * Checks the bridge's start-up order. onCreate sets AppLovin mediation to max but leaves SDK init
 * and the Adjust setup to the main looper, and Adjust events sent before then are held back and
 * sent once Adjust is configured. A second case checks that MetaDataReader returns null when the
 * package has no meta-data.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.sdk.AppLovinSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandinServers;

@RunWith(RobolectricTestRunner.class)
public class BridgeStartTest {

    @Test
    public void onCreateInitialisesMaxThenAdSdksAndFlushesCachedAdjustEvents() throws Exception {
        StandinServers.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidWithUnity bridge = AndroidWithUnity.getInstance();
        bridge.onCreate(activity);
        bridge.onResume();

        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        assertEquals("max", sdk.getMediationProvider());
        assertFalse(sdk.isInitialized());
        // Sent twice before init; after the flush only one lvl001 event exists, so a repeated
        // cached token is sent once.
        bridge.sendAdjustEvent("lvl001");
        bridge.sendAdjustEvent("lvl001");
        assertTrue(Adjust.events.isEmpty());
        assertTrue(Adjust.configs.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sdk.isInitialized());
        assertEquals(1, Adjust.configs.size());
        assertEquals("adjust_demo_token", Adjust.configs.get(0).getAppToken());
        assertEquals(1, Adjust.events.size());
        assertEquals("lvl001", Adjust.events.get(0).getEventToken());

        // Once Adjust is configured, events are sent straight away.
        bridge.sendAdjustEvent("buy002");
        assertEquals(2, Adjust.events.size());
        AdjustEvent last = Adjust.events.get(1);
        assertEquals("buy002", last.getEventToken());
    }

    @Test
    public void metaDataIsNullWhenTheManifestHasNone() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("demo_app_key", MetaDataReader.getMetaData(app, "APP_KEY"));
        // With the package's meta-data cleared, getMetaData returns null rather than failing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertNull(MetaDataReader.getMetaData(app, "APP_KEY"));
    }
}
