/*
 * Keeps one interstitial ad loaded and shows it on demand, gated by the ad policy. The ad lives in
 * an InterstitialContext that ensureContext builds lazily. Its delay field is a millisecond
 * countdown that onTick runs down and, at zero, turns into a loadAd on the IO dispatcher. The load
 * listener resets the countdown on success or sets a growing backoff on failure, both under a lock
 * on the context. isReady adds two policy checks, a cooldown after a close and a minimum level, on
 * top of the SDK's own readiness. show sets isShown, which the hide and display-failure callbacks
 * clear.
 */
package app.ads

import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType as AdData
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdPolicy as AdManagerConfig
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxAdContext.RequestViewAction as DisplayState
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class MaxInterstitialsAdCtrl(
    val adPolicy: AdManagerConfig,
) : AdComponent() {
    private val tag = "MaxInterstitialsAdCtrl"
    /**
     * Null until first needed and again after onDestroy; ensureContext does not recreate it once
     * the component is destroyed.
     */
    private var context: InterstitialContext? = null

    private fun createContext(): InterstitialContext {
        val context = InterstitialContext(activity, AdData.interstitials)
        val ad = MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", activity)
        context.ad = ad
        ad.setListener(InterstitialAdListener(context))
        ad.setRevenueListener(InterstitialRevenueListener(context))
        return context
    }

    /**
     * Marks the context destroyed before destroying the SDK ad, so tick and show skip it from then
     * on.
     */
    private fun destroyContext(context: InterstitialContext) {
        Log.d(tag, "destroyContext")
        val ad = context.ad
        if (ad != null && !context.isDestroyed) {
            context.displayState = DisplayState.None
            context.isDestroyed = true
            ad.destroy()
            context.ad = null
            Log.d(tag, "context is destroyed")
        }
    }

    private fun ensureContext() {
        if (context != null) return
        if (isDestroyed) return
        context = createContext()
        // Schedules the first load 1 s after creation.
        context?.delay = TimeUnit.SECONDS.toMillis(1)
    }

    override fun onTick(delta: Int) {
        super.onTick(delta)
        val context = this.context ?: return
        tick(context, delta)
    }

    override fun onRefresh() {
        super.onRefresh()
        ensureContext()
        context?.let { ctx ->
            ctx.ad?.let { ad ->
                if (!ad.isReady) {
                    synchronized(ctx) {
                        // A delay of 1 ms makes the next tick start a load, because the SDK ad is
                        // not ready.
                        ctx.delay = 1
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { destroyContext(it) }
        context = null
    }

    val isReady: Boolean
        get() {
            if (isDestroyed) {
                return false
            }
            ensureContext()
            // Ignore if we have display ad before
            if (adPolicy.isEnabled && adPolicy.lastTimeCloseAd > 0 && adPolicy.interstitialStartLevelCount <= 2) {
                // System.nanoTime only measures elapsed time, so lastTimeCloseAd must also come
                // from nanoTime, as onAdHidden sets it.
                val deltaSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - adPolicy.lastTimeCloseAd)
                // Blocks for 0 to 150 whole seconds after a close: for a close at T, a check at
                // T+100 s returns false and one at T+151 s passes this test.
                if (0 <= deltaSeconds && deltaSeconds < 150 + 1) {
                    return false
                }
            }
            // isReady also stays false until level reaches interstitialLevel.
            if (adPolicy.isSpacingEnabled) {
                if (adPolicy.level < adPolicy.interstitialLevel) {
                    return false
                }
            }
            // Finally defers to the SDK; a missing context or ad counts as not ready.
            return this.context?.ad?.isReady == true
        }

    /**
     * True from show until onAdHidden or onAdDisplayFailed; reading it creates the context if
     * needed.
     */
    val isShown: Boolean
        get() {
            if (isDestroyed) {
                return false
            }
            ensureContext()
            return context?.isShown == true
        }

    /**
     * Shows only when the SDK reports the ad ready; the policy checks are made in isReady, not
     * here.
     */
    fun show() {
        ensureContext()
        val context = this.context
        val ad = context?.ad
        // context.isDestroyed is true only after destroyContext, so a destroyed context never
        // shows.
        if (context == null || context.isDestroyed || ad == null) {
            return
        }
        val ready = ad.isReady
        Log.d(tag, "showInterstitialView, ready:$ready")
        if (ready) {
            context.shownAt = System.currentTimeMillis()
            context.isShown = true
            ad.showAd()
        }
    }

    private fun tick(context: InterstitialContext, delta: Int) {
        if (context.isDestroyed || context.ad == null) return
        // Zero or less means no load is pending; the value is checked again under the lock because
        // the listener callbacks also set it.
        if (context.delay <= 0L) {
            return
        }
        var retry = false
        synchronized(context) {
            // Example: from 1000 with a delta of 16, the 63rd tick reaches -8, which is clamped to
            // 0 and starts one load.
            context.delay -= delta
            if (context.delay <= 0L) {
                context.delay = 0L
                retry = true
            }
        }
        if (retry) {
            Log.w(tag, "tick, retry load ad")
            // The load runs on the IO dispatcher; the ?. skips it if destroyContext has cleared ad
            // by then.
            coroutineScope.launch(Dispatchers.IO) {
                context.ad?.loadAd()
            }
        }
    }

    inner class InterstitialAdListener(
        private val context: InterstitialContext,
    ) : MaxAdListener {

        override fun onAdHidden(ad: MaxAd) {
            Log.d(tag, "onAdHidden $ad")
            // Starts the next load at once, without the tick countdown.
            context.ad?.loadAd()
            // Mark lastTimeCloseAd & interstitialStartLevelCount
            adPolicy.lastTimeCloseAd = System.nanoTime()
            // Resets the count that isReady compares with 2, so the 150 s cooldown applies after
            // this close.
            adPolicy.interstitialStartLevelCount = 0
            context.isShown = false
            listener?.onAdHidden(context, ad)
        }

        /**
         * A successful load stops any pending retry, and the backoff starts again from 2 s.
         */
        override fun onAdLoaded(ad: MaxAd) {
            synchronized(context) {
                context.delay = 0L
                context.retryCount = 0
            }
            Log.d(tag, "onAdLoaded $ad")
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(tag, "onAdClicked $ad")
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            val retry: Long
            synchronized(context) {
                context.retryCount++
                // Exponential backoff, capped at 2^6 seconds
                retry = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, context.retryCount).toDouble()).toLong())
                // Example: retryCount 1 waits 2 s, 2 waits 4 s, and 6 or more waits 64 s before
                // tick reloads.
                context.delay = retry
            }
            Log.w(tag, "onAdLoadFailed, retry:${context.retryCount}, delay:$retry")
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            Log.d(tag, "onAdDisplayFailed $ad, error:$error")
            // The ad is used up as on a close: load the next one and end the show.
            context.ad?.loadAd()
            context.isShown = false
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(tag, "onAdDisplayed $ad")
            listener?.onAdDisplayed(context, ad)
        }
    }

    /**
     * Forwards revenue events together with the interstitial's context, so the outer listener
     * knows which slot paid.
     */
    inner class InterstitialRevenueListener(private val context: InterstitialContext) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            listener?.onAdRevenuePaid(context, ad)
        }
    }
}
