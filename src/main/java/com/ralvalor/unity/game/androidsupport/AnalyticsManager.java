/*
 * Holds one shared FirebaseAnalytics handle and wraps event logging and user properties in
 * app-specific names and parameter bundles. init must run before any logging or property call,
 * because until then the handle is null.
 */
package com.ralvalor.unity.game.androidsupport;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {
    private static final AnalyticsManager instance = new AnalyticsManager();
    public static AnalyticsManager getInstance() {
        return instance;
    }

    public interface AnalyticsCallback {
    }

    private FirebaseAnalytics firebaseAnalytics;

    public void logEvent(String eventName) {
        firebaseAnalytics.logEvent(eventName, null);
    }

    /**
     * Sends the "ad_impression" event with the platform, source, format, unit name, currency and
     * value as parameters.
     */
    public void logAdImpression(String adPlatform, String adSource,
                                String adFormat, String currency,
                                String adUnitName, double value) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", adPlatform);
        bundle.putString("ad_source", adSource);
        bundle.putString("ad_format", adFormat);
        bundle.putString("currency", currency);
        bundle.putString("ad_unit_name", adUnitName);
        bundle.putDouble("value", value);

        firebaseAnalytics.logEvent("ad_impression", bundle);
    }

    /**
     * Receives the total revenue gathered for one threshold, in the given currency, under a
     * per-threshold event name.
     */
    public void logTotalAdRevenue(String reportKey, double value, String currency) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        bundle.putString("currency", currency);

        // The event name is built from reportKey, the three-digit key that AdRevenueTracker passes,
        // e.g. "Total_Ads_Revenue_010". Firebase limits event names to letters, digits and
        // underscores.
        firebaseAnalytics.logEvent("Total_Ads_Revenue_" + reportKey, bundle);
    }

    public void registerListener(AnalyticsCallback cb) {
    }

    public void init(Application app) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(app);
    }

    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }
}
