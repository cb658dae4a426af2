/*
 * Bridges a Unity game to Android services through a single instance that is built eagerly and
 * called from Unity: ads through MaxAdManager, analytics and Adjust events, billing verification,
 * cloud save, and small flags kept in the "AD" shared preferences. onCreate must run first,
 * because it builds every helper and wires up the ad manager's initialized callback and event
 * listener. Adjust events sent before the ads finish initializing are held in a set and flushed
 * once that callback fires. Ad display and revenue events come back through m_adListener, which
 * feeds the revenue trackers, AnalyticsManager and Adjust.
 */
package com.ralvalor.unity.game.androidsupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.MaxAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.safedk.android.utils.Logger;

import app.ads.AdEventListener;
import app.ads.AdSlot;
import app.ads.MaxAdManager;
import app.tracking.Analytics;

import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef;
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@Keep
public class AndroidWithUnity {
    /**
     * Built when the class loads, so getInstance hands back this same object without locking; the
     * private constructor keeps it the only instance.
     */
    private static final AndroidWithUnity ourInstance = new AndroidWithUnity();
    static String TAG = AndroidWithUnity.class.getSimpleName();
    private CloudSaveManager m_cloudSaveManager;

    private MaxAdManager m_ralvalorMaxAdManager;

    /**
     * Set by onResume and cleared by onPause; no other method here reads it.
     */
    boolean m_isResumed;

    private SharedPreferences m_save;
    private Activity m_unityActivity;
    /**
     * Becomes true only in onAdInitializeCompleted; until then sendAdjustEvent buffers names
     * instead of tracking them.
     */
    private boolean _adIsInitialized;
    private EcpmTracker m_ecpmTrack;
    private AdRevenueTracker m_adwordsTrack;

    /**
     * Being a set, a name sent several times before ad init is tracked once when flushed; e.g.
     * sending "a", "a", "b" early yields two Adjust events.
     */
    private final HashSet<String> _cachedAdjustEvents = new HashSet<>();

    /**
     * Null until onCreate builds it; VerifyIapPurchase returns early while it is null.
     */
    PurchaseVerifier m_iapVerify;

    public static AndroidWithUnity getInstance() {
        return ourInstance;
    }

    private AndroidWithUnity() {

    }


    /**
     * Runs from the callback registered on the ad manager in onCreate; the flag is set before
     * flushing, so calls to sendAdjustEvent made after this point go straight to Adjust.
     */
    private void onAdInitializeCompleted() {
        _adIsInitialized = true;
        AdSdkInitializer.initialize(m_unityActivity.getApplication());
        sendCachedAdjustEvents();
    }

    private void sendCachedAdjustEvents() {
        if (_cachedAdjustEvents.size() == 0)
            return;
        for (var eventName : _cachedAdjustEvents) {
            Adjust.trackEvent(new AdjustEvent(eventName));
        }
        // Cleared after the loop rather than inside it, because removing from the set while
        // iterating it would throw ConcurrentModificationException.
        _cachedAdjustEvents.clear();
    }

    /**
     * The first argument is passed to Purchase as its JSON and the second as its signature, while
     * the third is parsed as the SkuDetails JSON; a malformed string makes a constructor throw,
     * the exception is only printed, and no verification starts.
     */
    public void VerifyIapPurchase(String skuStr, String skuDetails, String unityActivityStr) {
        try {
            if (m_iapVerify == null)
                return;
            final SkuDetails sku = new SkuDetails(unityActivityStr);
            Purchase purchase = new Purchase(skuStr, skuDetails);
            Log.d(TAG,"IAP: VerifyIapPurchase, packageName: " + purchase.getPackageName());
            m_iapVerify.verifyPurchase(purchase, sku);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the value is logged; any exception from the analytics call is printed and swallowed.
     */
    public void easTrack(String key, String value) {
        try {
            Log.d(TAG, "easTrack: " + value);
            Analytics.trackEventJsonStatic(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a one-entry map, so each call updates a single user property; the float overload below
     * differs only in the boxed value type.
     */
    public void eas_setUserProp(String key, int value) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put(key, value);
            Analytics.setUserPropertiesStatic(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void eas_setUserProp(String key, float value) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put(key, value);
            Analytics.setUserPropertiesStatic(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepted from Unity but ignored, like ga_finishLevel and ga_setPlayerLevel.
     */
    public void ga_failLevel(String level) {
        return;
    }

    public void ga_finishLevel(String level) {
        return;
    }

    public void ga_setPlayerLevel(int level) {
        return;
    }

    /**
     * This is the only ga_ method with an effect: it counts the level start for the interstitial
     * cooldown.
     */
    public void ga_startLevel(String level) {
        m_ralvalorMaxAdManager.onPlayerStartLevel();
    }

    public Activity getActivity() {
        return m_unityActivity;
    }

    /**
     * m_ecpmTrack is the same object handed to m_adwordsTrack in onCreate, which receives each
     * displayed ad's revenue.
     */
    public float getAdValue() {
        return m_ecpmTrack.getTotalPrice();
    }

    /**
     * get banner height in PX
     */
    public float getBannerHeight() {
        // A fixed 50 dp converted with the activity's display density, e.g. density 3.0 gives 150
        // px; the ad manager is not asked for the real banner size.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, m_unityActivity.getResources().getDisplayMetrics());
    }

    public String getLastRewardVideoName() {
        return "";
    }

    /**
     * Defaults to 0 when setMainPageUI has never stored a value.
     */
    public int getMainPageUI() {
        return m_save.getInt("mainPageUI", 0);
    }

    /**
     * Returns null before onCreate and after onDestroy has cleared the activity.
     */
    public String getPersistentDataPath() {
        if (m_unityActivity != null) {
            return m_unityActivity.getFilesDir().getAbsolutePath();
        } else {
            return null;
        }
    }

    public boolean hasBanner() {
        return m_ralvalorMaxAdManager.isBannerReady();
    }

    public boolean hasGoldenAim() {
        return m_save.getBoolean("goldenAim", false);
    }

    /**
     * The level argument is ignored; readiness comes only from the ad manager, as in hasVideo.
     */
    public boolean hasInterstitial(String level) {
        return m_ralvalorMaxAdManager.isInterstitialReady();
    }

    public boolean hasNativeAd() {
        return false;
    }

    public boolean hasVideo(String level) {
        var hasVideo = m_ralvalorMaxAdManager.isRewardedReady();
        Log.d(TAG, "hasVideo is called " + hasVideo);

        return hasVideo;
    }

    public void hideBanner() {
        m_ralvalorMaxAdManager.hideBanner();
    }


    public void hideNativeAd() {

    }

    /**
     * Reads the flag written by removeAD; false until it is first stored.
     */
    public boolean isADRemoved() {
        return m_save.getBoolean("RemoveAD", false);
    }

    /**
     * Delegates straight to RemoteConfig; nothing is read from local preferences.
     */
    public String getOnlineParam(String key) {
        return remoteconfig.RemoteConfig.getParam(key);
    }

    public String getDeviceCountryCode() {
        return remoteconfig.RemoteConfig.getCountryCode();
    }

    public boolean isCharging() {
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery Intent without subscribing to future changes.
            Intent intent = m_unityActivity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (intent != null) {
                // A missing status defaults to 0, which matches neither accepted state, so the
                // method reports not charging.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                // A full battery still counts as charging.
                return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while isCharging: " + e);
        }
        return false;
    }

    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int connectionResult = googleApiAvailability.isGooglePlayServicesAvailable(m_unityActivity);
        // SIGN_IN_REQUIRED also counts as available, so only other result codes make this false.
        return connectionResult == ConnectionResult.SUCCESS || connectionResult == ConnectionResult.SIGN_IN_REQUIRED;

    }

    public boolean isInterstitialShow() {
        return m_ralvalorMaxAdManager.isInterstitialShowing();
    }

    public boolean isPlayingVideo() {
        return m_ralvalorMaxAdManager.isRewardedShowing();
    }

    /**
     * Whether Reward video is rewarded which mean completed watch video
     *
     * @return true if video is unlocked
     */
    public boolean isVideoRewarded() {
        return m_ralvalorMaxAdManager.hasReward();
    }

    /**
     * Everything that reads m_save, m_ecpmTrack or m_ralvalorMaxAdManager throws NullPointerException
     * until this has run.
     */
    public void onCreate(Activity activity) {
        m_unityActivity = activity;
        Analytics.init(activity.getApplication(), null);
        m_iapVerify = new PurchaseVerifier();
        m_iapVerify.initBilling(m_unityActivity);
        // The ad-removal flag, golden aim, main page index and beginner packs all share this
        // private preferences file named "AD".
        m_save = m_unityActivity.getSharedPreferences("AD", Context.MODE_PRIVATE);

        m_ecpmTrack = new EcpmTracker(this);
        // Both trackers receive this instance, and the revenue tracker also gets the eCPM tracker
        // that getAdValue reads.
        m_adwordsTrack = new AdRevenueTracker(this, m_ecpmTrack);

        m_cloudSaveManager = new CloudSaveManager(m_unityActivity);
        m_cloudSaveManager.onAppStartup();

        m_ralvalorMaxAdManager = new MaxAdManager(new RalvalorAdPolicy());
        // Registered before the manager's onCreate, so a completion reported during that call is
        // not missed; the lambda returns null to satisfy its return type.
        m_ralvalorMaxAdManager.setOnInitialized(() -> {
            onAdInitializeCompleted();
            return null;
        });
        m_ralvalorMaxAdManager.onCreate(m_unityActivity);

        // Routes ad display and revenue events to m_adListener below.
        m_ralvalorMaxAdManager.setListener(m_adListener);
    }

    public void onDestroy() {
        // Only the activity reference is dropped; the other helpers stay built, and a later
        // onCreate replaces them.
        m_ralvalorMaxAdManager.onDestroy();
        m_unityActivity = null;
    }

    public void onPause() {
        m_isResumed = false;
    }

    public void onResume() {
        m_isResumed = true;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences already give isADRemoved
     * the new value.
     */
    public void removeAD(boolean isRemove) {
        m_save.edit().putBoolean("RemoveAD", isRemove).apply();
    }

    /**
     * Exit Game request from Unity
     */
    public void requestExitGame() {
    }

    /**
     * Before ad initialization the name is buffered and later sent by sendCachedAdjustEvents.
     */
    public void sendAdjustEvent(String eventName) {
        try {
            if (!_adIsInitialized) {
                _cachedAdjustEvents.add(eventName);
                return;
            }
            Adjust.trackEvent(new AdjustEvent(eventName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFeedback(String subject) {
        Log.d(TAG, "sendFeedback " + subject);
        String[] recipients = {"feedback@studio.example"};
        // ACTION_SENDTO with a mailto: URI is tried first so only mail apps match; if none
        // resolves, a generic ACTION_SEND chooser typed message/rfc822 is shown instead.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        PackageManager packageManager = m_unityActivity.getPackageManager();
        if (emailIntent.resolveActivity(packageManager) != null) {
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(m_unityActivity, emailIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(m_unityActivity, Intent.createChooser(intent, "Select email application."));
        }
    }

    public void setFirebaseCallback(AnalyticsManager.AnalyticsCallback callback){
        Log.d(TAG, "setFirebaseCallback");
        // Registers with the same AnalyticsManager singleton that logs ad impressions in
        // onAdRevenuePaid.
        AnalyticsManager.getInstance().registerListener(callback);
    }

    public void setLevel(int level) {
        Log.d(TAG, "setLevel " + level);
        // Unlike the level strings of the has and show methods, which are ignored, this level
        // reaches the ad policy.
        m_ralvalorMaxAdManager.setPolicyLevel(level);
    }

    public void setMainPageUI(int index) {
        m_save.edit().putInt("mainPageUI", index).apply();
    }

    public void setPlatformState(PlatformState state) {
        m_ralvalorMaxAdManager.onPlatformStateChanged(state);
    }

    public boolean isPlayerHasBeginnerPack(String id) {
        // Each pack id gets its own key, e.g. id "7" is stored as beginner_pack_7.
        return m_save.getBoolean("beginner_pack_" + id, false);
    }

    public void giveGoldenAim() {
        m_save.edit().putBoolean("goldenAim", true).apply();
    }

    public void giveBeginnerPack(String id) {
        m_save.edit().putBoolean("beginner_pack_" + id, true).apply();
    }

    public int getIapVerifyState() {
        // Status codes come from PurchaseVerifier; this method only forwards them.
        return m_iapVerify.getStatus();
    }

    public boolean isIapVerifying() {
        return m_iapVerify.isInProgress();
    }

    public void share() {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "Bubble Shooter Panda"); //콘텐츠 공유할 때 제목으로 들어갈 내용
            // The store link is built from the running package name, so the shared text points at
            // this app's own listing.
            send.putExtra(Intent.EXTRA_TEXT, "\n" + "Bubble Shooter Panda" + "\nLet me recommend you this game\n\n" + "https://play.google.com/store/apps/details?id=" + m_unityActivity.getPackageName() + "\n\n"); //콘텐츠를 공유할 때 부가적으로 들어가는 텍스트
            Intent chooser = Intent.createChooser(send, "choose one");
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(m_unityActivity, chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAdDebugView() {
        m_ralvalorMaxAdManager.showMediationDebugger();
    }

    public void showBanner(int level) {
        // The level is ignored here, as it is in showInterstitial and showRewardVideo.
        m_ralvalorMaxAdManager.showBanner();
    }

    /**
     * Show exit dialog of game
     */
    public void showExitDialog() {
    }

    public void showInterstitial(String level) {
        m_ralvalorMaxAdManager.showInterstitial();
    }

    public void showNativeAd(int x, int y, int width, int height) {

    }

    public void showRate() {
        // Posted to the UI thread before starting the activity; if no app can open a market: URI,
        // startActivity throws ActivityNotFoundException, which is caught and printed.
        m_unityActivity.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse("market://details?id=" + m_unityActivity.getPackageName());
                Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(m_unityActivity, mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void showRewardVideo(String level, String name) {
        m_ralvalorMaxAdManager.showRewardedAd();
    }

    public CloudSaveManager getCloudSaveManager() {
        return m_cloudSaveManager;
    }

    /**
     * Registered on the ad manager in onCreate; only the display and revenue-paid events do any
     * work, and both return early when the MaxAd is null.
     */
    AdEventListener m_adListener = new AdEventListener() {
        @Override
        public void onAdLoaded(@NonNull AdSlot slot, @Nullable MaxAd ad) {

        }

        @Override
        public void onAdDisplayed(@NonNull AdSlot slot, @Nullable MaxAd ad) {
            if (ad == null)
                return;

            RalvalorAdDef.AdType adData = slot.getAdType();
            // Revenue is narrowed from double to float before it reaches the tracker.
            m_adwordsTrack.onAdShow(adData, (float) ad.getRevenue());
        }

        @Override
        public void onAdHidden(@NonNull AdSlot slot, @Nullable MaxAd ad) {

        }

        @Override
        public void onAdRevenuePaid(@NonNull AdSlot slot, @Nullable MaxAd ad) {
            if (ad == null)
                return;
            final double revenue = ad.getRevenue();
            final String networkName = ad.getNetworkName();
            final String format = ad.getFormat().getLabel();

            final String unit_id = ad.getAdUnitId();
            String adPlatform = "appLovin";

            // The network, format label and unit id go to AnalyticsManager with a fixed USD
            // currency and the platform name "appLovin".
            AnalyticsManager.getInstance().logAdImpression(adPlatform, networkName, format, "USD", unit_id, revenue);

            // Adjust gets the same revenue as a separate ad-revenue record, tagged with the MAX
            // source string and the ad's placement.
            AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
            adRevenue.setRevenue(ad.getRevenue(), "USD");
            adRevenue.setAdRevenueNetwork(ad.getNetworkName());
            adRevenue.setAdRevenueUnit(ad.getAdUnitId());
            adRevenue.setAdRevenuePlacement(ad.getPlacement());
            Adjust.trackAdRevenue(adRevenue);
        }
    };

    /**
     * Every intent launch in this class goes through here; a null intent is skipped after the log
     * line.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)return;
        activity.startActivity(intent);
    }
}
