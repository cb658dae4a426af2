/*
 * Turns each non-banner ad impression's price, read as an eCPM, into a rounded bucket value and
 * feeds that value to two kinds of counter. EcpmTracker gets it for its single lifetime total.
 * accumulateAdRevenue keeps fifteen separate running totals, one per revenue threshold from 0.1 to
 * 2.0, each in its own SharedPreferences file. When a running total reaches its threshold, a
 * Firebase event and, where a token is mapped, an Adjust event are sent and that total restarts at
 * zero. The constructor builds the bucket list, which every lookup depends on.
 */
package com.ralvalor.unity.game.androidsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdRevenueTracker {
    /**
     * One eCPM range [rangeMin, rangeMax) and the value reported for any eCPM inside it, usually
     * the range midpoint.
     */
    public class EcpmBucket {
        public EcpmBucket(float min, float max, float val) {
            rangeMin = min;
            rangeMax = max;
            bucketValue = val;
        }

        float rangeMin;
        float rangeMax;
        float bucketValue;
    }

    /**
     * Adjust events corresponding to different total ad impression revenue
     */
    static class AdjustEventToken {
        AdjustEventToken(@NonNull String token) {
            this.token = token;
        }

        public final String token;
    }

    /**
     * Map defining the adjust events corresponding to the different ad impression revenue thresholds
     */
    public static Map<Float, AdjustEventToken> adjustTokens;

    static {
        adjustTokens = new HashMap<>();
        adjustTokens.put(0.1f, new AdjustEventToken("qd5in4"));
        adjustTokens.put(0.2f, new AdjustEventToken("hvorlj"));
        adjustTokens.put(0.3f, new AdjustEventToken("upfy4b"));
        adjustTokens.put(0.4f, new AdjustEventToken("w55sw8"));
        adjustTokens.put(0.5f, new AdjustEventToken("ovare3"));
        adjustTokens.put(0.6f, new AdjustEventToken("dz16ym"));
        adjustTokens.put(0.7f, new AdjustEventToken("peh8dr"));
        adjustTokens.put(0.8f, new AdjustEventToken("saht3q"));
        adjustTokens.put(0.9f, new AdjustEventToken("3e3ecm"));
        adjustTokens.put(1f, new AdjustEventToken("eb8zvi"));
        adjustTokens.put(1.2f, new AdjustEventToken("sp5t9u"));
        adjustTokens.put(1.4f, new AdjustEventToken("s1su9u"));
        adjustTokens.put(1.6f, new AdjustEventToken("kdbpyz"));
        adjustTokens.put(1.8f, new AdjustEventToken("7my00u"));
        adjustTokens.put(2.0f, new AdjustEventToken("fq4xzg"));
    }

    /**
     * Order matters: lookupBucketValue returns the first bucket with rangeMin <= ecpm < rangeMax, so
     * buckets run from the top range down. The edges of the small buckets come from repeated float
     * addition, so they are close to the decimal values but not exact.
     */
    ArrayList<EcpmBucket> buckets = new ArrayList<>();
    /**
     * Builds one open-ended bucket from 100 up, then unit buckets from 1 to 100, tenth buckets
     * below 1, hundredth buckets below 0.1, and a final [0, 0.01) bucket.
     */
    private void buildBuckets() {
        // clear
        buckets.clear();

        buckets.add(new EcpmBucket(100, 100000, 100));
        for (float i = 1; i < 99.5f; i ++) {
            buckets.add(new EcpmBucket(i, i + 1, i + 0.5f));
        }
        for (float i = 0.1f; i < 0.95f; i += 0.1f) {
            buckets.add(new EcpmBucket(i, i + 0.1f, i + 0.05f));
        }
        for (float i = 0.01f; i < 0.095; i += 0.01f) {
            buckets.add(new EcpmBucket(i, i + 0.01f, i + 0.005f));
        }
        buckets.add(new EcpmBucket(0, 0.01f, 0.005f));
    }

    /**
     * Returns the value of the first bucket whose range holds ecpm, or 0 when none does (negative
     * input, or 100000 and above). For example 5.3 skips the top bucket and the buckets 1 to 5,
     * then matches [5, 6) and returns 5.5; 0.35 passes every bucket from 1 up and matches about
     * [0.3, 0.4), giving about 0.35.
     */
    private float lookupBucketValue(float ecpm) {
        for (int i = 0; i < buckets.size(); i ++) {
            EcpmBucket b = buckets.get(i);
            if (ecpm < b.rangeMin) {
                continue;
            }
            if (ecpm < b.rangeMax) {
                return b.bucketValue;
            }
        }
        return 0;
    }

    /**
     * Receives every bucket value before the per-threshold totals are updated.
     */
    private final EcpmTracker ecpmTracker;
    private final AndroidWithUnity unityBridge;

    public AdRevenueTracker(AndroidWithUnity bridge, EcpmTracker ecpmTracker) {
        this.unityBridge = bridge;
        this.ecpmTracker = ecpmTracker;

        buildBuckets();
    }

    /**
     * Adds one bucket value to the running total for threshold af_dis. The eCPM is per thousand
     * impressions, so one impression earns total/1000. With af_dis 0.1 and a bucket value of 5.5,
     * 18 impressions give 99/1000, which is below 0.1. The 19th gives 104.5/1000 = 0.1045, so the
     * events fire and the total is stored as 0. Any excess over the threshold is not carried into
     * the next round.
     */
    private void accumulateAdRevenue(float af_ecpm, float af_ecpm_div, float af_dis) {
        try{
            // Roughly ten times the threshold; 1.0 gives 10 and report key "010". The key names
            // both the preferences file and the Firebase event.
            int key = (int)(af_dis / 0.1f);
            String report_key = String.format(Locale.US, "%03d", key);
            String tag = "of_add_ad_revenue_more ";
            String log_header = "XXXXX " + tag + af_ecpm + " af_dis = " + af_dis + " ";
            Log.d("XXXXX", log_header);

            // A zero bucket value means no bucket matched. Nothing is stored for it.
            if (af_ecpm_div <= 0.000001f + 0) {
                Log.d("XXXXX", log_header + " zero ecpm ");
                return;
            } else {
                Log.d("XXXXX", log_header + " goon " + af_ecpm_div);
            }

            // Each threshold uses its own preferences file, so the fifteen totals grow and reset
            // independently.
            String ecpm_sharedpreference_key = "pub_ad_ecpm_save_" + key;

            SharedPreferences pref_ecpm = unityBridge.getActivity().getSharedPreferences(
                    ecpm_sharedpreference_key, Context.MODE_PRIVATE
            );

            float old_ecpm = pref_ecpm.getFloat("total_ecpm", 0.0f);
            old_ecpm = old_ecpm + af_ecpm_div;
            Log.d("XXXXX", "XXXXX " + tag + key + " total ecpm = " + old_ecpm);

            float total_revenue = old_ecpm / 1000.0f;
            // The Firebase event carries the whole accumulated revenue, not just the threshold
            // amount.
            if (total_revenue >= af_dis) {
                // log pub revenue event
                AnalyticsManager.getInstance().logTotalAdRevenue(report_key, total_revenue, "USD");
                // An Adjust failure is caught here so the reset and the save below still run.
                try {
                    AdjustEventToken adjustEventToken = adjustTokens.get(af_dis);
                    if ((adjustEventToken != null) && !adjustEventToken.token.isEmpty()) {
                        Log.d("XXXXX", "XXXXX of_add_ad_revenue " + " adjust = " + adjustEventToken.token);
                        Adjust.trackEvent(new AdjustEvent(adjustEventToken.token));
                    }
                } catch (Exception e) {
                }

                old_ecpm = 0.0f;
            }

            SharedPreferences.Editor edit = pref_ecpm.edit();
            edit.putFloat("total_ecpm", old_ecpm);
            edit.apply();
        } catch (Exception e) {
            String tag = "of_add_ad_revenue ";
            Log.d("XXXXX", "XXXXX " + tag + " error =  " + e.toString());
        }
    }

    /**
     * af_ecpm itself is only logged. Every counter receives the bucket value.
     */
    private void trackAdRevenue(final float af_ecpm) {
        float af_ecpm_div = lookupBucketValue(af_ecpm);
        ecpmTracker.trackEcpm(af_ecpm_div);

        String tag = "of_add_ad_revenue ";
        Log.d("XXXXX", "XXXXX " + tag + " af_ecpm:" + af_ecpm + " af_ecpm_div:" + af_ecpm_div);

        try {
            // accumulateAdRevenue catches its own exceptions, so one failing threshold does not
            // stop the later calls.
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.1f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.2f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.3f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.4f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.5f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.6f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.7f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.8f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 0.9f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 1.0f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 1.2f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 1.4f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 1.6f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 1.8f);
            accumulateAdRevenue(af_ecpm, af_ecpm_div, 2.0f);
        } catch (Exception e) {
            Log.d("XXXXX", "XXXXX " + tag + " error =  " + e.toString());
        }
	}

    // Called when an ad is shown; banner impressions are ignored
    public void onAdShow(final RalvalorAdDef.AdType adDataType, final float price) {
        try {
            if (adDataType == RalvalorAdDef.AdType.banner) {
                return;
            }

            String tag = "of_track_ad_show ";
			// price is passed on as an eCPM, the value per thousand impressions.
			Log.d("XXXXX", "XXXXX " + tag + " revenue = " + price );
            trackAdRevenue(price);
        } catch (Exception e) {
        }
	}
}
