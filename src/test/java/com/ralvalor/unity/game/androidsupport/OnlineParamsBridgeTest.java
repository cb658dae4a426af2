/*
 * Checks that the Unity bridge answers online params and the device country from the config the
 * collector serves for "eas_demo_app". StandinServers is started and given a JSON config with a
 * country ("DE") and a params map (reward_x = "3"). The bridge is then created on a Robolectric
 * activity. The test reads the values back through getOnlineParam and getDeviceCountryCode.
 */
package com.ralvalor.unity.game.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandinServers;
import util.AppConfig;

/** Online params: the bridge answers what util.AppConfig fetched from the collector. */
@RunWith(RobolectricTestRunner.class)
public class OnlineParamsBridgeTest {
    @Test
    public void onlineParamsAndCountryComeFromAppConfig() throws Exception {
        StandinServers.start();
        StandinServers.COLLECTOR.setConfig("eas_demo_app", "{\"enabled\":1,\"geo_cty\":\"DE\",\"params\":{\"reward_x\":\"3\"}}");
        AndroidWithUnity bridge = AndroidWithUnity.getInstance();
        bridge.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
        try {
            // Analytics fetches the config at its first init only, which another test may have run.
            AppConfig.setup("eas_demo_app");
            // Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as reward_x is
            // non-null, since the fetched value may arrive after setup returns.
            for (int i = 0; i < 100 && bridge.getOnlineParam("reward_x") == null; i++) {
                Thread.sleep(100);
            }
            assertEquals("3", bridge.getOnlineParam("reward_x"));
            assertEquals("DE", bridge.getDeviceCountryCode());
            // A key that is absent from the "params" map comes back as null.
            assertNull(bridge.getOnlineParam("missing"));
        } finally {
            // Runs even when an assertion fails, so the onCreate above is always paired with
            // onDestroy on the shared getInstance() bridge.
            bridge.onDestroy();
        }
    }
}
