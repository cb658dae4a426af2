// Stand-in for the AppLovin MAX SDK settings (com.applovin.sdk.AppLovinSdkSettings): only the
// members this project calls.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    /**
     * Only stored and never read; in AppLovin's SDK this turns on verbose logging.
     */
    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
