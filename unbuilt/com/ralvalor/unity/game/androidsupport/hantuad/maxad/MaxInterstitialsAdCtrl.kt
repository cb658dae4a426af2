/*
 * Keeps one interstitial, created on first use, and reloads it on a tick-driven countdown.
 * Creating the context and calling loadAd arm the countdown, and tick(deltaTime) subtracts the
 * elapsed milliseconds and starts the SDK load on an IO coroutine when it reaches zero. A load
 * failure sets an exponential retry delay, while a close or a failed display reloads at once.
 * isReady adds the adPolicy gate, a cooldown after the last close plus a minimum level, on top of
 * SDK readiness. showView shows a ready ad and keeps isShow set until it is hidden or fails.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MaxInterstitialsAdCtrl(val adPolicy: RalvalorAdPolicy): MaxAdCtrl() {

    private val TAG = "MaxInterstitialsAdCtrl"

    private var currentContext: MaxInterstitialsAdContext? = null
    /**
     * Destroys the ad and drops the context, so tick finds nothing to do.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentContext?.let {
            destroy(it)
        }
        currentContext = null
    }

    /**
     * Both listeners capture this context, so SDK callbacks update it directly. No load starts
     * here.
     */
    private fun createInterstitialAd(): MaxInterstitialsAdContext {
        val model = MaxInterstitialsAdContext(activity)
        val adUnitId = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID"
        val interstitialAd = MaxInterstitialAd(adUnitId, activity)
        model.adView = interstitialAd
        interstitialAd.setListener(AdEvent(model))

        interstitialAd.setRevenueListener(RevenueEvent(model))
        return model
    }

    /**
     * Creates no context once isDestroy is set. The first context gets a 1000 ms countdown, so
     * tick starts the first load.
     */
    private fun ensureContextCreated() {
        if (currentContext != null) {
            return
        }
        if (isDestroy) {
            return
        }
        val context = createInterstitialAd()
        currentContext = context
        context.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
    }

    /**
     * Returns early when there is no ad or the context is already destroyed. Otherwise it drops
     * any view request, marks the context destroyed so tick skips it, and releases the SDK ad.
     */
    private fun destroy(currentContext: MaxInterstitialsAdContext) {
        Log.d(TAG, "destroyContext")
        var adView = currentContext.adView ?: return
        if (currentContext.isDestroy) {
            return
        }
        currentContext.requestViewAction = MaxAdContext.RequestViewAction.None
        currentContext.isDestroy = true
        adView?.destroy()
        currentContext.adView = null
        Log.d(TAG, "context is destroyed")
    }

    /**
     * Shows only an ad that the SDK reports ready, and does not apply the adPolicy gate that
     * isReady checks. When no ad is ready it does nothing and starts no load.
     */
    fun showView() {
        ensureContextCreated()
        currentContext?.let {
            if (!it.isDestroy && it.adView != null) {
                val currentAdView = it.adView!!
                val ready = currentAdView.isReady
                Log.d(TAG, "showInterstitialView, ready:${ready}")
                if (ready) {
                    // isShow is set before showAd and cleared in onAdHidden or onAdDisplayFailed.
                    it.isShow = true
                    currentAdView.showAd()
                }
            }
        }
    }

    inner class AdEvent(private val context: MaxInterstitialsAdContext) : MaxAdListener {

        /**
         * Reloads at once and records the close time in System.nanoTime units. It also resets the
         * level count that isReady uses to lift the cooldown.
         */
        override fun onAdHidden(ad: MaxAd) {

            Log.d(TAG, "onAdHidden $ad")
            context.adView?.loadAd()
            // 记录广告关闭时间
            adPolicy.lastTimeCloseAd = System.nanoTime()
            adPolicy.interstitialStartLevelCount = 0
            context.isShow = false
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

            Log.d(TAG, "onAdDisplayFailed $ad, error:$error")
            // The ad is used up as on a close: load the next one and end the show.
            context.adView?.loadAd()
            context.isShow = false
        }

        override fun onAdClicked(ad: MaxAd) {

            Log.d(TAG, "onAdClicked $ad")
        }

        /**
         * Zeroing the countdown stops tick from starting another load, and zeroing retryAttempt
         * restarts the backoff.
         */
        override fun onAdLoaded(ad: MaxAd) {

            synchronized(context) {
                context.nextLoadDelay = 0
                context.retryAttempt = 0
            }
            Log.d(TAG, "onAdLoaded $ad")
        }

        override fun onAdDisplayed(ad: MaxAd) {

            Log.d(TAG, "onAdDisplayed $ad")
            adEventListener?.onAdDisplayed(RalvalorAdDef.AdType.interstitials, ad)
        }

        /**
         * The delay is 2000 ms after the first failure and 8000 ms after the third, capped at
         * 64000 ms from the sixth; tick then reloads.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

            var retryDelay = 0L
            synchronized(context) {
                context.retryAttempt++
                // Exponentially increase the delay between failures up to 64 seconds
                val value: Double = 2.0.pow(min(6, context.retryAttempt).toDouble())
                retryDelay = TimeUnit.SECONDS.toMillis(value.toLong())
                context.nextLoadDelay = retryDelay
            }
            Log.w(TAG, "onAdLoadFailed, retry:${context.retryAttempt}, delay:$retryDelay")
        }
    }

    inner class RevenueEvent(private val context: MaxInterstitialsAdContext) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            adEventListener?.onAdRevenuePaid(ad)
        }
    }

    /**
     * Does nothing when the SDK already holds a ready ad. Otherwise a 1 ms countdown makes the
     * next tick start the load.
     */
    override fun loadAd() {
        super.loadAd()
        ensureContextCreated()
        currentContext?.let {
            val adView = it.adView ?: return
            if (adView.isReady) {
                return
            }
            synchronized(it) {
                it.nextLoadDelay = 1
            }
        }
    }

    /**
     * Reports the context's isShow flag, and reading it creates the context if needed.
     */
    val isShow: Boolean
        get() {
            if (isDestroy) {
                return false
            }
            ensureContextCreated()
            currentContext?.let {
                if (it.isShow) {
                    return true
                }
                else {
                    return false
                }
            }
            return false
        }

    /**
     * Returns true only when the cooldown gate passes, adPolicy.level has reached
     * interstitialLevel, and the SDK ad is ready.
     */
    val isReady: Boolean
        get() {
            if (isDestroy) {
                return false
            }
            // 广告加载准则
            ensureContextCreated()
            var canLoad = false
            // The cooldown is lifted when no close has been recorded or when the level count is
            // above 2.
            if (adPolicy.lastTimeCloseAd <= 0 || adPolicy.interstitialStartLevelCount > 2) {
                canLoad = true
            }else{
                // 在受保护期内，不加载广告
                val timeNow = System.nanoTime()
                val secondsSinceClose = TimeUnit.NANOSECONDS.toSeconds(
                    timeNow - adPolicy.lastTimeCloseAd
                )
                // Otherwise the close must be more than 150 s ago. A close 100 s ago with a count
                // of 1 gives false, and one 151 s ago gives true. A negative difference also
                // passes.
                canLoad = secondsSinceClose < 0 || secondsSinceClose > 150
            }
            if (!canLoad) {
                return false
            }
            if (adPolicy.level < adPolicy.interstitialLevel) {
                return false
            }
            currentContext?.let {
                if (it.adView != null) {
                    if (it.adView!!.isReady) {
                        return true
                    }
                }
                else {
                    return false
                }
            }
            return false
        }

    /**
     * The countdown is updated under the context's lock, as the load callbacks also write it. The
     * load itself runs outside the lock on an IO coroutine from the base scope. For example, a
     * 1000 ms countdown with 16 ms ticks fires on the 63rd tick.
     */
    private fun tick(model: MaxInterstitialsAdContext, deltaTime: Int) {
        if (model.isDestroy || model.adView == null) {
            return
        }
        if (model.nextLoadDelay <= 0) {
            return
        }
        var ready = false
        synchronized(model) {
            model.nextLoadDelay = model.nextLoadDelay - deltaTime
            if (model.nextLoadDelay <= 0) {
                model.nextLoadDelay = 0
                ready = true
            }
        }
        if (ready) {
            Log.w(TAG, "tick, retry load ad")
            val coroutineScope = getCoroutineScope()
            coroutineScope.launch(Dispatchers.IO) {
                model.adView?.loadAd()
            }
        }
    }

    override fun tick(deltaTime: Int) {
        super.tick(deltaTime)
        val context = currentContext ?: return
        tick(context, deltaTime)
    }
}
