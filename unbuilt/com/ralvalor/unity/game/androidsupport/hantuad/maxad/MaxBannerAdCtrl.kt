/*
 * Runs one banner, anchored at the bottom of the screen, through a tick-driven state machine on a
 * context created on first use. The public calls only set fields: loadAd arms a 1 ms countdown,
 * showView attaches the view and requests Show, and hideView requests Hide. Each tick(deltaTime)
 * subtracts the elapsed time from the millisecond countdown, starts the SDK load when it reaches
 * zero, and applies a pending show or hide when allowed. SDK callbacks write their results back,
 * and display and revenue events go to adEventListener. onDestroy tears the view down and drops
 * the context, so later ticks do nothing.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class MaxBannerAdCtrl: MaxAdCtrl() {

    private val TAG = "MaxBannerAdCtrl"

    /**
     * Stays null until the first loadAd, isReady or showView, and onDestroy sets it back to null.
     */
    private var currentContext: MaxBannerAdContext? = null

    /**
     * Builds the view hidden (GONE) and attached to no parent. Both listeners capture this
     * context, so SDK callbacks update it directly.
     */
    private fun createBanner(): MaxBannerAdContext {
        val context = MaxBannerAdContext(activity)
        val bannerId = "YOUR_MAX_BANNER_AD_UNIT_ID"
        val adView = MaxAdView(bannerId, activity)
        adView.visibility = View.GONE
        context.adView = adView
        adView.setListener(AdEvent(context))
        adView.setRevenueListener(RevenueEvent(context))

        Log.d(TAG, "Create banner $adView")
        return context
    }

    /**
     * Creates the single context on the first call and arms a 1000 ms countdown, so tick starts
     * the first load once one second has elapsed. Later calls do nothing.
     */
    private fun ensureContextCreated() {
        if (currentContext != null) {
            return
        }
        val context = createBanner()
        currentContext = context
        context.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
    }

    /**
     * currentContext must be cleared because the private tick dereferences adView with !!, and
     * destroyContext has just set adView to null.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentContext?.let {
            destroyContext(it)
        }
        currentContext = null
        super.onDestroy()
    }

    /**
     * A second call does nothing. The first call drops any pending show or hide request, marks the
     * context destroyed so late load callbacks are ignored, releases the view and detaches it from
     * its container.
     */
    private fun destroyContext(currentContext: MaxBannerAdContext) {
        Log.d(TAG, "destroyContext")
        var adView = currentContext.adView ?: return
        if (currentContext.isDestroy) {
            return
        }
        currentContext.requestViewAction = MaxAdContext.RequestViewAction.None
        currentContext.isDestroy = true
        val superView = adView.parent as  ViewGroup?
        adView.destroy()
        if (superView != null) {
            superView.removeView(adView)
        }
        currentContext.adView = null
        Log.d(TAG, "context is destroyed")
    }

    /**
     * Does nothing when the ad is already loaded. Otherwise it sets a 1 ms countdown, so the next
     * tick with a deltaTime of at least 1 starts the SDK load, and any longer retry delay is
     * replaced.
     */
    override fun loadAd() {
        super.loadAd()
        if (isDestroy) {
            return
        }
        ensureContextCreated()
        currentContext?.let {
            if (it.isAdLoaded) {
                return
            }
            synchronized(it) {
                it.nextLoadDelay = 1
            }
        }
    }


    /**
     * Reports whether the latest load callback was a success. Reading it creates the context and
     * starts its first countdown if needed.
     */
    fun isReady(): Boolean {
        if (isDestroy) {
            return false
        }
        ensureContextCreated()
        return currentContext?.let {
            return if (!it.isAdLoaded) {
                false
            }
            else {
                true
            }
        } ?: false
    }

    fun hideView() {
        if (isDestroy) {
            return
        }
        currentContext?.let { hideView(it) }
    }

    private fun hideView(currentContext: MaxBannerAdContext) {
        Log.d(TAG, "hideView")
        // Only records the request; tick applies it by making the view INVISIBLE and stopping
        // auto-refresh.
        currentContext.requestViewAction = MaxAdContext.RequestViewAction.Hide
    }


    fun showView() {
        if (isDestroy) {
            return
        }
        ensureContextCreated()
        currentContext?.let { showView(it) }
    }

    /**
     * Returns early if the banner is already visible or a Show request is already pending.
     * Otherwise it attaches the view to the activity's content view once, as a full-width 50 dp
     * strip at the bottom centre, then records the request. If no ad is loaded and no countdown is
     * running, it arms a 1000 ms load.
     */
    private fun showView(currentContext: MaxBannerAdContext) {
        val adView = currentContext.adView
        if (adView?.visibility == View.VISIBLE
            || currentContext.requestViewAction == MaxAdContext.RequestViewAction.Show) {
            return
        }

        Log.d(TAG, "showView")
        adView!!.let {
            if (it.parent == null) {
                val heightPx = AppLovinSdkUtils.dpToPx(currentContext.activity, 50)
                val width = FrameLayout.LayoutParams.MATCH_PARENT
                val bannerLayoutParams = FrameLayout.LayoutParams(width, heightPx)
                bannerLayoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                it.layoutParams = bannerLayoutParams
                val viewGroup = currentContext.activity.findViewById<View>(android.R.id.content) as ViewGroup
                viewGroup.addView(it)
            }
            currentContext.requestViewAction = MaxAdContext.RequestViewAction.Show
            if (!currentContext.isAdLoaded) {
                if (currentContext.nextLoadDelay <= 0) {
                    currentContext.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
                }
            }
        }
    }


    inner class AdEvent(private val context: MaxBannerAdContext) : MaxAdViewAdListener {

        override fun onAdExpanded(ad: MaxAd) {

            Log.d(TAG, "onAdExpanded")
        }

        override fun onAdCollapsed(ad: MaxAd) {

            Log.d(TAG, "onAdCollapsed")
        }

        override fun onAdLoaded(ad: MaxAd?) {

            Log.d(TAG, "onAdLoaded $ad")
            // A null ad or a destroyed context leaves the state unchanged. Zeroing nextLoadDelay
            // stops tick from reloading, and zeroing retryAttempt restarts the backoff.
            if (ad != null && !context.isDestroy) {
                synchronized(context) {
                    context.isAdLoaded = true
                    context.nextLoadDelay = 0
                    context.retryAttempt = 0
                }
                Log.d(TAG, "view is loaded")
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {

            Log.d(TAG, "onAdDisplayed")
            adEventListener?.onAdDisplayed(RalvalorAdDef.AdType.banner, ad)
        }

        override fun onAdHidden(ad: MaxAd) {

            Log.d(TAG, "onAdHidden")
        }

        override fun onAdClicked(ad: MaxAd) {

            Log.d(TAG, "onAdClicked")
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

            Log.d(TAG, "onAdLoadFailed")
            if (context.isDestroy) {
                return
            }
            // The retry delay is 2^min(6, retryAttempt) seconds. The first failure waits 2000 ms,
            // the third 8000 ms, and the sixth and later ones 64000 ms.
            synchronized(context) {
                context.isAdLoaded = false
                context.retryAttempt = context.retryAttempt + 1

                // Exponentially increase the delay between failures up to 64 seconds
                val retryDelayFactor = Math.min(6, context.retryAttempt)
                val retryDelaySeconds: Double = 2.0.pow(retryDelayFactor.toDouble())
                val retryDelay = TimeUnit.SECONDS.toMillis(retryDelaySeconds.toLong())
                context.nextLoadDelay = retryDelay
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

            Log.d(TAG, "onAdDisplayFailed")
        }
    }

    inner class RevenueEvent(private val context: MaxBannerAdContext) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            adEventListener?.onAdRevenuePaid(ad)
        }
    }

    /**
     * deltaTime is subtracted from millisecond counts. For example, a countdown of 1000 with 400
     * ms ticks goes to 600, then 200, then -200, which is clamped to 0 and calls loadAd once. A
     * value of 0 means no load is pending.
     */
    private fun tick(currentContext: MaxBannerAdContext, deltaTime: Int) {
        val currentAdView = currentContext.adView!!
        if (!currentContext.isAdLoaded && currentContext.nextLoadDelay > 0) {
            currentContext.nextLoadDelay = currentContext.nextLoadDelay - deltaTime
            if (currentContext.nextLoadDelay <= 0) {
                currentContext.nextLoadDelay = 0
                currentAdView.loadAd()
            }
        }

        // Tick never reloads an ad that is already loaded, so any leftover countdown is dropped
        // here.
        if (currentContext.isAdLoaded && currentContext.nextLoadDelay > 0) {
            currentContext.nextLoadDelay = 0
        }

        // Hide applies at once. Show stays pending until an ad is loaded.
        if (currentContext.requestViewAction == MaxAdContext.RequestViewAction.Hide) {
            currentContext.requestViewAction = MaxAdContext.RequestViewAction.None
            currentAdView.visibility = View.INVISIBLE
            currentAdView.stopAutoRefresh()
        }
        else if (currentContext.requestViewAction == MaxAdContext.RequestViewAction.Show) {
            if (currentContext.isAdLoaded) {
                currentContext.requestViewAction = MaxAdContext.RequestViewAction.None
                currentAdView.visibility = View.VISIBLE
                currentAdView.startAutoRefresh()
            } else if (currentContext.nextLoadDelay <= 0) {
                currentContext.nextLoadDelay = TimeUnit.SECONDS.toMillis(10)
            }
        }

    }

    override fun tick(deltaTime: Int) {
        super.tick(deltaTime)
        currentContext?.let {
            tick(it, deltaTime)
        }
    }
}
