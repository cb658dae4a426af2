/*
 * Runs the AppLovin MAX SDK and three ad controllers (interstitial, banner, rewarded) on the main
 * thread. onCreate starts SDK initialization, then registers the controllers and gives each the
 * activity and the shared scope. When the SDK reports it is ready, consent is sent to Adjust,
 * onInitialized fires, each controller is refreshed and a 50 ms tick loop starts. Show and hide
 * calls are posted to the scope, while readiness checks read the controllers directly. onDestroy
 * tears down the controllers, ends the loops through the destroyed flag and cancels the scope.
 */
package app.ads

import android.app.Activity
import android.util.Log
import com.adjust.sdk.AdjustThirdPartySharing
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.ralvalor.unity.game.androidsupport.PlatformState
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy as AdManagerConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MaxAdManager(private val adPolicy: AdManagerConfig) {

    var onInitialized: (() -> Unit)? = null
    /**
     * onCreate fills this list in the order interstitial, banner, rewarded, and start, refresh,
     * tick and destroy calls follow that order.
     */
    private val components = arrayListOf<AdComponent>()
    private lateinit var sdk: AppLovinSdk
    /**
     * Every launch in this class runs in this scope, so cancelling it in onDestroy stops the tick
     * loop and drops shows that have not run yet.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val TAG = "MaxAdManager"
    private val bannerCtrl = MaxBannerAdCtrl()
    private val interstitialCtrl = MaxInterstitialsAdCtrl(adPolicy)
    private val rewardedCtrl = MaxRewardedAdCtrl()
    private lateinit var activity: Activity
    private var destroyed = false
    private var wasRewardedShowing = false

    /**
     * The loop pauses about 50 ms on each pass and checks the flag again after the delay, so no
     * tick reaches the components once destroyed is set.
     */
    private suspend fun runTickLoop() {
        var last = System.nanoTime()
        while (!destroyed) {
            delay(50L)
            if (destroyed) break
            val nowNanos = System.nanoTime()
            // Elapsed milliseconds since the previous tick, clamped to [0, 10000].
            val delta = TimeUnit.NANOSECONDS.toMillis(nowNanos - last).toInt()
            // A 53 ms gap gives 53, and a 30 s gap, for example after the app sat in the
            // background, is cut to 10000.
            val safeDelta = delta.coerceIn(0, 10000)
            for (i in components.indices) {
                components[i].onTick(safeDelta)
            }
            val nowRewarded = isRewardedShowing()
            if (nowRewarded != wasRewardedShowing) {
                wasRewardedShowing = nowRewarded
            }
            last = nowNanos
        }
    }

    private fun trackAdjustConsent(consentGranted: Boolean) {
        val eeaValue = if (consentGranted == true) "1" else "0"

        val adPersonalizationValue = "1"
        val adUserDataValue = "1"

        val adj = AdjustThirdPartySharing(null)
        adj.addGranularOption("google_dma", "eea", eeaValue)
        adj.addGranularOption("google_dma", "ad_personalization", adPersonalizationValue)
        adj.addGranularOption("google_dma", "ad_user_data", adUserDataValue)

        com.adjust.sdk.Adjust.trackThirdPartySharing(adj)
        android.util.Log.d(TAG, "trackAdjustMA: adPersonalization: $adPersonalizationValue, eea: $eeaValue")

    }

    private fun onInitializeSdkComplete(initializationConfiguration: AppLovinSdkConfiguration) {
        Log.d(TAG, "AppLovinSdk: onSdkInitialized")
        // The flag passed is whether the consent-flow geography is GDPR. It is not whether the
        // user granted consent.
        trackAdjustConsent(initializationConfiguration.consentFlowUserGeography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR)

        onInitialized?.invoke()


        // Refreshes are staggered: the first comes 100 ms after start, with 10 ms before each
        // component, and any left are skipped once destroyed is set.
        scope.launch(Dispatchers.Main) {
            delay(100)
            components.forEach {
                delay(10)
                if (!destroyed) it.onRefresh()
            }
        }

        // The tick loop runs in its own coroutine, so it starts without waiting for the refresh
        // pass.
        scope.launch(Dispatchers.Main) {
            delay(100)
            runTickLoop()
        }
    }


    fun showRewardedAd() {
        scope.launch(Dispatchers.Main) {
            rewardedCtrl.show()
        }
    }


    fun isBannerReady(): Boolean {
        return bannerCtrl.isReady
    }

    fun hasReward(): Boolean {
        return rewardedCtrl.hasReward()
    }

    fun hideBanner() {
        scope.launch(Dispatchers.Main) {
            bannerCtrl.hide()
        }
    }

    fun isInterstitialReady(): Boolean {
        return interstitialCtrl.isReady
    }


    fun isInterstitialShowing(): Boolean {
        return interstitialCtrl.isShown
    }

    fun isRewardedReady(): Boolean {
        return rewardedCtrl.isReady()
    }

    fun onPlatformStateChanged(platformState: PlatformState) {
    }

    fun isRewardedShowing(): Boolean {
        return rewardedCtrl.isShowing()
    }

    fun onCreate(activity: Activity) {
        Log.d(TAG, "onCreate start")
        this.activity = activity
        sdk = AppLovinSdk.getInstance(activity)
        sdk.mediationProvider = "max"

        sdk.settings.setVerboseLogging(false)
        // The completion callback launches its coroutines after delays, so the components below
        // are registered and started before the refresh and tick loops read them.
        sdk.initializeSdk { appLovinSdkConfiguration ->
            onInitializeSdkComplete(appLovinSdkConfiguration)
        }
        components.add(interstitialCtrl)
        components.add(bannerCtrl)
        components.add(rewardedCtrl)

        components.forEach { it.start(activity, scope) }

        Log.d(TAG, "onCreate completed")

    }


    fun onDestroy() {
        // Components are torn down first, then the flag that ends the refresh and tick loops is
        // set, then the scope is cancelled to drop any pending launches.
        components.forEach { it.onDestroy() }
        destroyed = true
        scope.cancel()
    }


    fun onPlayerStartLevel() {
        // Level starts are only counted once level has reached interstitialLevel.
        if (adPolicy.level < adPolicy.interstitialLevel) return
        adPolicy.interstitialStartLevelCount = adPolicy.interstitialStartLevelCount + 1
    }


    /**
     * This reaches only components that are already registered, so it has no effect before
     * onCreate.
     */
    fun setListener(listener: AdEventListener?) {
        components.forEach { it.setAdEventListener(listener) }
    }


    fun setPolicyLevel(level: Int) {
        adPolicy.level = level
    }


    /**
     * sdk is set in onCreate, so calling this earlier throws because the lateinit property is
     * still unset.
     */
    fun showMediationDebugger() {
        if (sdk.isInitialized) sdk.showMediationDebugger()
    }

    fun showBanner() {
        scope.launch(Dispatchers.Main) {
            bannerCtrl.show()
        }
    }

    fun showInterstitial() {
        scope.launch(Dispatchers.Main) {
            interstitialCtrl.show()
        }
    }
}
