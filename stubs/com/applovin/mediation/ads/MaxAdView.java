// Stand-in for the AppLovin MAX banner view (com.applovin.mediation.ads.MaxAdView): a real
// FrameLayout with only the members this project calls. Loads answer on the main looper, loaded
// or (when a test asked for it) failed; a load shown on screen pays revenue; auto refresh reloads
// every REFRESH_MILLIS until stopped.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    public static final long REFRESH_MILLIS = 30_000;

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            loadAd();
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    /**
     * Starts false, so in this stub nothing reloads until startAutoRefresh(), whereas real MAX
     * banners refresh on their own by default.
     */
    private boolean autoRefreshing;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (destroyed || listener == null) return;
            if (AppLovinSdk.loadFails(MaxAdFormat.BANNER)) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.BANNER, AppLovinSdk.adRevenue);
            listener.onAdLoaded(ad);
            if (isShown() && revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void startAutoRefresh() {
        if (autoRefreshing) return;
        autoRefreshing = true;
        handler.postDelayed(refresh, REFRESH_MILLIS);
    }

    public void stopAutoRefresh() {
        autoRefreshing = false;
        handler.removeCallbacks(refresh);
    }

    public boolean isAutoRefreshing() {
        return autoRefreshing;
    }

    public void destroy() {
        destroyed = true;
        stopAutoRefresh();
        handler.removeCallbacksAndMessages(null);
    }
}
