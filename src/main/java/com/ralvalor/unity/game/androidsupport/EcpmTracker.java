/*
 * Accumulates ad value per impression into one persisted lifetime total, from eCPM bucket values.
 * It publishes the rounded total as a user property, both to Firebase and through the Unity
 * bridge. It fires the Firebase event of each threshold the total passes. last_track_total_price
 * holds the highest threshold already fired, which keeps each event from repeating. Both values
 * live in the "Ralvalor_EcpmTrack" preferences file.
 */
package com.ralvalor.unity.game.androidsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Keeps one lifetime total in "Ralvalor_EcpmTrack" and fires each threshold event at most once as
 * that total grows.
 */
public class EcpmTracker {
    public EcpmTracker(AndroidWithUnity bridge) {
        unityBridge = bridge;
    }

    private final AndroidWithUnity unityBridge;

    /**
     * One milestone of lifetime ad value. Either of its event names may be empty, and an empty
     * name is skipped when the milestone fires.
     */
    private class ValueThreshold {
        public ValueThreshold(@NonNull float threshold, @NonNull String adjustToken, String firebaseEvent) {
            this.threshold = threshold;
            this.adjustToken = adjustToken;
            this.firebaseEvent = firebaseEvent;
        }

        public final float threshold;
        public final String adjustToken;
        public final String firebaseEvent;
    }

    /**
     * Must stay in ascending order, because findThreshold stops at the first threshold above the
     * new total. Every Adjust token here is empty, so these milestones only log Firebase events.
     */
    private final ValueThreshold[] thresholds = {
            new ValueThreshold(0.1f, "", "total_ad_value_001"),
            new ValueThreshold(0.2f, "", "total_ad_value_002"),
            new ValueThreshold(0.3f, "", "total_ad_value_003"),
            new ValueThreshold(0.4f, "", "total_ad_value_004"),
            new ValueThreshold(0.5f, "", "total_ad_value_005"),
            new ValueThreshold(0.6f, "", "total_ad_value_006"),
            new ValueThreshold(0.7f, "", "total_ad_value_007"),
            new ValueThreshold(0.8f, "", "total_ad_value_008"),
            new ValueThreshold(0.9f, "", "total_ad_value_009"),
            new ValueThreshold(1.0f, "", "total_ad_value_010"),
            new ValueThreshold(1.2f, "", "total_ad_value_012"),
            new ValueThreshold(1.4f, "", "total_ad_value_014"),
            new ValueThreshold(1.6f, "", "total_ad_value_016"),
            new ValueThreshold(1.8f, "", "total_ad_value_018"),
            new ValueThreshold(2.0f, "", "total_ad_value_020"),
    };

    /**
     * Returns the lowest threshold above oldValue that newValue has reached, or null. With old 0.1
     * and new 0.42 it skips 0.1 and returns 0.2. Once 2.0 has fired, every call returns null.
     */
    private ValueThreshold findThreshold(float oldValue, float newValue) {
        for (ValueThreshold entry : thresholds) {
            if (oldValue >= entry.threshold) {
                continue;
            }
            if (newValue < entry.threshold) {
                break;
            }
            return entry;
        }
        return null;
    }

    private void reportTotalValue(float totalPrice) {
        // Rounds to four decimals; 0.123456 becomes 1234.56, then 1235, then 0.1235.
        float roundedTotalPrice = Math.round(totalPrice * 10000.0f) / 10000.0f;
        Log.d("EcpmTrack", "trackTotalAdValue: " + roundedTotalPrice);
        AnalyticsManager.getInstance().setUserProperty("ad_value", Float.toString(roundedTotalPrice));
        unityBridge.eas_setUserProp("ad_value", roundedTotalPrice);
    }

    public float getTotalPrice() {
        SharedPreferences data = unityBridge
                .getActivity()
                .getSharedPreferences("Ralvalor_EcpmTrack", Context.MODE_PRIVATE);
        return data.getFloat("total_price", 0.0f);
    }

    /**
     * ecpm is a bucket value from AdRevenueTracker, which can be 0 when no bucket matched. The
     * total and the last fired threshold are written together in one apply at the end.
     */
    public void trackEcpm(float ecpm) {
        SharedPreferences data = unityBridge
                .getActivity()
                .getSharedPreferences("Ralvalor_EcpmTrack", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = data.edit();

        // ecpm is per mill
        float adValue = ecpm / 1000.0f;
        float totalPrice = data.getFloat("total_price", 0.0f);
        //  newTotalPrice = totalPrice + adValue,
        float newTotalPrice = totalPrice + adValue;
        float lastTrackPrice = data.getFloat("last_track_total_price", 0.0f);
        float newLastTrackTotalPrice = lastTrackPrice;

        Log.d("EcpmTrack", "track ecpm, total price:" + newTotalPrice + " adValue:" + adValue);

        // The total is reported on every call, even when no threshold is crossed.
        reportTotalValue(newTotalPrice);

        // Fires crossed thresholds one at a time in ascending order. Moving the total from 0.15 to
        // 0.42 with 0.1 already fired fires 0.2, then 0.3, then 0.4, and stores 0.4.
        while (true) {
            final ValueThreshold thresh = findThreshold(newLastTrackTotalPrice, newTotalPrice);
            if (thresh == null) {
                break;
            }

            Log.d("EcpmTrack", "track ecpm, adjust:" + thresh.adjustToken);
            if (!thresh.adjustToken.isEmpty()) {
                Adjust.trackEvent(new AdjustEvent(thresh.adjustToken));
            }

            if (!thresh.firebaseEvent.isEmpty()) {
                AnalyticsManager.getInstance().logEvent(thresh.firebaseEvent);
            }
            newLastTrackTotalPrice = thresh.threshold;
        }

        editor.putFloat("last_track_total_price", newLastTrackTotalPrice);
        editor.putFloat("total_price", newTotalPrice).apply();
    }
}
