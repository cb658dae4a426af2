/*
 * Initialises AnalyticsManager with the Application, then starts Adjust with a config built from
 * the manifest token.
 */
package com.ralvalor.unity.game.androidsupport;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/**
 * Starts what ads report to once the MAX SDK is initialised: Firebase through AnalyticsManager,
 * and Adjust with the app token from the manifest meta-data "ADJUST_APP_TOKEN".
 */
public class AdSdkInitializer {
    public static void initialize(Application app) {
        AnalyticsManager.getInstance().init(app);
        String appToken = MetaDataReader.getMetaData(app, "ADJUST_APP_TOKEN");
        // The environment is production whatever the build.
        Adjust.initSdk(new AdjustConfig(app, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION));
    }
}
