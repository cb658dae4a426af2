/*
 * Owns the AppLovin SDK and three controllers (banner, interstitial, rewarded) and puts one API in
 * front of them. onCreate must run first: it sets the lateinit sdk, starts SDK initialization and
 * gives each controller the activity and a main-thread coroutine scope. When the SDK reports
 * ready, the controllers load in list order and a 50 ms tick loop feeds them the elapsed time.
 * Show and hide calls are queued on the main scope, while ready checks ask the controllers
 * directly. onDestroy sets a flag that every loop checks and cancels the scope.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RalvalorMaxAdManager(private val adPolicy: RalvalorAdPolicy) {
    private val TAG = "MaxAdManager"

    private var activity: Activity? = null
    /**
     * Being lateinit, showAdDebugView throws if it is called before onCreate.
     */
    private lateinit var sdk: AppLovinSdk

    /**
     * Read between the steps of the load and tick coroutines, so no controller is loaded or ticked
     * after onDestroy.
     */
    private var isDestroyed: Boolean = false

    // Controllers for each ad type
    private val bannerCtrl = MaxBannerAdCtrl()
    /**
     * Gets the same policy instance that setPlayerLevel and onPlayerStartLevel change.
     */
    private val interstitialsCtrl = MaxInterstitialsAdCtrl(adPolicy)
    private val rewardedAdCtrl = MaxRewardedAdCtrl()

    /**
     * Empty until onCreate, so setEventListener called earlier reaches no controller; its order is
     * the order of load, tick and destroy calls.
     */
    private val adControllers = ArrayList<MaxAdCtrl>()

    /**
     * Uses the Main dispatcher, so launched controller calls run on the UI thread; once onDestroy
     * cancels it, later show or hide calls do nothing.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    fun onCreate(activity: Activity) {
        Log.d(TAG, "onCreate start")
        this.activity = activity

        // Initialize the AppLovin SDK
        sdk = AppLovinSdk.getInstance(activity)
        sdk.setMediationProvider("max")
        sdk.settings.isVerboseLogging = false
        // No load starts inside this call, because the handler only launches coroutines that wait
        // 100 ms first, so the controllers registered below get onCreate before any loadAd.
        sdk.initializeSdk { configuration ->
            onInitializeSdkComplete(configuration)
        }

        adControllers.add(interstitialsCtrl)
        adControllers.add(bannerCtrl)
        adControllers.add(rewardedAdCtrl)
        adControllers.forEach {
            it.onCreate(activity, coroutineScope)
        }

        Log.d(TAG, "onCreate completed")
    }

    fun showAdDebugView() {
        // Does nothing until SDK initialization has finished.
        if (sdk.isInitialized)
            sdk.showMediationDebugger()
    }

    private fun onInitializeSdkComplete(configuration: AppLovinSdkConfiguration) {
        // AppLovin SDK is initialized, start loading ads
        Log.d(TAG, "AppLovinSdk: onSdkInitialized")

        // Staggers the loads: the three controllers start loading about 110, 120 and 130 ms after
        // init, and each is skipped if destroyed meanwhile.
        coroutineScope.launch(Dispatchers.Main) {
            delay(100)
            adControllers.forEach { ctrl ->
                delay(10)
                if (!isDestroyed)
                    ctrl.loadAd()
            }
        }
        // Runs as a separate coroutine so ticking does not wait for the loads; tickLoop waits 50
        // ms more before its first tick.
        coroutineScope.launch(Dispatchers.Main) {
            delay(100)
            tickLoop()
        }
    }

    // For banner ads, we control the ad by view. which can be displayed and hidden.
    fun hasBanner(): Boolean {
        // Answered at once on the caller's thread, unlike show and hide, which are queued.
        return bannerCtrl.isReady()
    }

    fun showBanner() {
        // Queued, so it returns before the view changes and callers off the main thread can use
        // it.
        coroutineScope.launch(Dispatchers.Main) {
            bannerCtrl.showView()
        }
    }

    fun hideBanner() {
        coroutineScope.launch(Dispatchers.Main) {
            bannerCtrl.hideView()
        }
    }

    // For full screen ads, we control only by loading and showing, and cannot hide them because there is no hideView function.
    fun showInterstitial() {
        coroutineScope.launch(Dispatchers.Main) {
            interstitialsCtrl.showView()
        }

    }

    fun isInterstitialReady(): Boolean {
        return interstitialsCtrl.isReady()
    }

    fun isInterstitialShow(): Boolean {
        return interstitialsCtrl.isShow()
    }

    fun showRewardedAd() {
        coroutineScope.launch(Dispatchers.Main) {
            rewardedAdCtrl.showView()
        }
    }

    fun isRewardedAdReady(): Boolean {
        return rewardedAdCtrl.isReady()
    }

    fun isRewardedAdPlaying(): Boolean {
        return rewardedAdCtrl.isPlaying()
    }

    fun hasReward(): Boolean {
        return rewardedAdCtrl.hasReward()
    }

    fun onDestroy() {
        adControllers.forEach {
            it.onDestroy()
        }

        // Runs after the controllers' onDestroy; the flag stops loops at their next check, and
        // cancel ends pending delays.
        isDestroyed = true
        coroutineScope.cancel()
    }

    // Periodic timer that drives the controllers' ad states
    private suspend fun tickLoop() {

        // The baseline is taken before the first 50 ms wait, so the first tick reports that wait.
        var prevNano: Long = System.nanoTime()

        if (isDestroyed)
            return

        delay(50)
        while (true) {

            if (isDestroyed)
                return

            val nowNano = System.nanoTime()
            // Milliseconds since the last tick, clamped to 0..10000: a delay that resumes after 63
            // ms gives 63, and a 30 s main-thread stall gives 10000.
            val durMs =
                TimeUnit.NANOSECONDS.toMillis(nowNano - prevNano).toInt().coerceIn(0, 10_000)
            prevNano = nowNano

            adControllers.forEach {
                it.tick(durMs)
            }

            // Checked again so the loop stops before sleeping if destroy happened during this
            // pass.
            if (isDestroyed)
                return

            delay(50)
        }
    }

    fun setEventListener(listener: MaxAdEventListener) {
        adControllers.forEach {
            it.setEventListener(listener)
        }
    }

    fun setPlayerLevel(level: Int) {
        // onPlayerStartLevel compares this value with interstitialLevel.
        adPolicy.level = level
    }

    fun onPlayerStartLevel() {
        // Counts level starts only from interstitialLevel (8) up: at level 7 nothing changes, and
        // at level 8 the count goes from 0 to 1.
        if (adPolicy.level < adPolicy.interstitialLevel) {
            return
        }
        adPolicy.interstitialStartLevelCount++
        return
    }
}
