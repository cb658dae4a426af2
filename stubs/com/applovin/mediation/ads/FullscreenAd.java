// Stand-in's own shared code for the AppLovin MAX full-screen ads (MaxInterstitialAd,
// MaxRewardedAd): loads answer on the main looper, loaded or (when a test asked for it) failed;
// a show answers displayed and revenue, and hidden once the ad has been on screen DISPLAY_MILLIS;
// a show of an ad not ready, or one a test made fail, answers display failed and uses the ad up.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public abstract class FullscreenAd {
    /** How long a shown ad stays on screen before it is hidden. */
    public static final long DISPLAY_MILLIS = 15_000;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;
    private boolean destroyed;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (destroyed || listener == null) return;
            if (AppLovinSdk.loadFails(format)) {
                ready = false;
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
            } else {
                ready = true;
                // Every load in this stub reports AppLovinSdk.adRevenue as its revenue, whereas
                // real MAX ads each report their own revenue.
                listener.onAdLoaded(new MaxAd(adUnitId, format, AppLovinSdk.adRevenue));
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void showAd() {
        MaxAd ad = new MaxAd(adUnitId, format, AppLovinSdk.adRevenue);
        if (!isReady() || AppLovinSdk.showFails(format)) {
            ready = false;
            handler.post(() -> listener.onAdDisplayFailed(ad, new MaxError(-24, "Ad not ready")));
            return;
        }
        ready = false;
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            onDisplayed(ad);
        });
        handler.postDelayed(() -> {
            onCompleted(ad);
            listener.onAdHidden(ad);
        }, DISPLAY_MILLIS);
    }

    /** Called once the ad is on screen. */
    void onDisplayed(MaxAd ad) {
    }

    /** Called when the ad has run to its end, before it is hidden. */
    void onCompleted(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
