// Stand-in for the AppLovin MAX SDK entry point (com.applovin.sdk.AppLovinSdk): only the members
// this project calls. Initialisation answers on the main looper. Tests set the consent geography
// and failing loads and shows here, and read whether the mediation debugger was shown.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdFormat;

import java.util.EnumMap;
import java.util.Map;

public class AppLovinSdk {
    /** Consent geography that initializeSdk reports; a test may set it. */
    public static AppLovinSdkConfiguration.ConsentFlowUserGeography consentGeography =
            AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
    /** How many of the coming ad loads of each format fail; a test sets them with failNextLoads. */
    private static final Map<MaxAdFormat, Integer> failingLoads = new EnumMap<>(MaxAdFormat.class);
    /** How many of the coming shows of each format fail to display; set with failNextShows. */
    private static final Map<MaxAdFormat, Integer> failingShows = new EnumMap<>(MaxAdFormat.class);
    /** Revenue in USD of each ad shown. */
    public static double adRevenue = 0.001;

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private String mediationProvider;
    private boolean initialized;
    private int mediationDebuggerShows;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    /** Drops the instance and the test settings, as in a new process. */
    public static synchronized void reset() {
        instance = null;
        consentGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
        failingLoads.clear();
        failingShows.clear();
        adRevenue = 0.001;
    }

    /** Makes the next count loads of ads of this format fail. */
    public static synchronized void failNextLoads(MaxAdFormat format, int count) {
        failingLoads.put(format, count);
    }

    /** Whether this load of an ad of this format fails; counts the failures down. */
    public static synchronized boolean loadFails(MaxAdFormat format) {
        return countDown(failingLoads, format);
    }

    /** Makes the next count shows of ads of this format fail to display. */
    public static synchronized void failNextShows(MaxAdFormat format, int count) {
        failingShows.put(format, count);
    }

    /** Whether this show of an ad of this format fails; counts the failures down. */
    public static synchronized boolean showFails(MaxAdFormat format) {
        return countDown(failingShows, format);
    }

    private static boolean countDown(Map<MaxAdFormat, Integer> failing, MaxAdFormat format) {
        int left = failing.getOrDefault(format, 0);
        if (left <= 0) return false;
        failing.put(format, left - 1);
        return true;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /**
     * Never fails and makes no network call, whereas AppLovin's SDK fetches its configuration from
     * its servers.
     */
    public void initializeSdk(SdkInitializationListener listener) {
        AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(consentGeography);
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Only counts the call; AppLovin's SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        if (!initialized) throw new IllegalStateException("SDK not initialized");
        mediationDebuggerShows++;
    }

    /** How often the mediation debugger was shown. */
    public int getMediationDebuggerShows() {
        return mediationDebuggerShows;
    }
}
