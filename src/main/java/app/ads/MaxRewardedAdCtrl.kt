package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class MaxRewardedAdCtrl : MaxAdCtrl() {
    private val TAG = "MaxRewardedAdCtrl"

    private var currentContext :MaxRewardedAdContext? = null

    override fun onDestroy() {
        super.onDestroy()
        currentContext?.let { destroyContext(it) }
        currentContext = null
    }

    private fun createRewardedAd() : MaxRewardedAdContext {
        val context = MaxRewardedAdContext(activity)
        context.adView = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", activity)
        context.adView!!.setListener(AdEvent(context))
        context.adView!!.setRevenueListener(RevenueEvent(context))
        return context
    }

    private fun destroyContext(context: MaxRewardedAdContext) {
        Log.d(TAG, "destroyContext")

        // Repeated calls return here, so destroy runs once per context.
        if (context.adView == null || context.isDestroy){
            return
        }

        context.requestViewAction = MaxAdContext.RequestViewAction.None
        context.isDestroy = true
        context.adView?.destroy()
        context.adView = null

        Log.d(TAG, "context is destroyed")
    }

    private fun ensureContextCreated() {
        // Queries create the context lazily, but never after this controller is destroyed.
        if (currentContext == null && !isDestroy) {
            currentContext = createRewardedAd().also {
                // The first load fires once ticks add up to 1000 ms.
                it.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
            }
        }
    }

    fun showView()
    {
        if (isDestroy) return
        ensureContextCreated()
        currentContext?.let { showView(it) }
    }

    private fun showView(context: MaxRewardedAdContext) {
        if (context.isDestroy || context.adView == null) {
            return
        }

        val ready = context.adView!!.isReady
        Log.d(TAG, "showRewardedAdView, ready:$ready")

        // The reward state is cleared before each show attempt, so hasReward only reflects
        // onUserRewarded from this show.
        context.rewardState = MaxRewardedAdContext.RewardState.None

        if (ready) {
            context.isPlaying = true
            context.adView!!.showAd()
        }
    }

    fun isReady() : Boolean {
        if (isDestroy) return false
        ensureContextCreated()
        return currentContext?.adView?.isReady ?: false
    }

    fun hasReward() : Boolean {
        if (isDestroy) return false
        ensureContextCreated()
        return currentContext?.rewardState == MaxRewardedAdContext.RewardState.Yes
    }

    fun isPlaying() : Boolean{
        if (isDestroy) return false
        ensureContextCreated()
        return currentContext?.isPlaying ?: false
    }

    override fun loadAd()
    {
        if (isDestroy) return
        ensureContextCreated()
        currentContext?.let {
            if (it.adView?.isReady == false) {
                // Setting the delay to 1 does not load here. It makes the next tick with deltaTime
                // >= 1 call loadAd. A ready ad is left alone.
                it.nextLoadDelay = 1
            }
        }
    }

    private fun tick(context: MaxRewardedAdContext, deltaTime:Int) {
        if (context.isDestroy || context.adView == null) {
            return
        }

        // The countdown pauses while an ad is playing. A pending retry resumes after onAdHidden
        // clears isPlaying.
        if (context.isPlaying) {
            return
        }
        // A delay of 0 means no load is pending. Only a positive delay counts down, so each
        // scheduled delay triggers exactly one loadAd.
        if (context.nextLoadDelay <= 0) {
            return
        }
        var retryLoad = false
        context.nextLoadDelay -= deltaTime
        if (context.nextLoadDelay <= 0) {
            context.nextLoadDelay = 0
            retryLoad = true
        }
        if (retryLoad) {
            Log.w(TAG, "tick, retry load ad")
            context.adView?.loadAd()
        }
    }

    override fun tick(deltaTime: Int) {
        super.tick(deltaTime)
        currentContext?.let { tick(it, deltaTime) }
    }

    inner class AdEvent(private val context: MaxRewardedAdContext) : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd?) {
            // Cancels any pending retry countdown.
            context.nextLoadDelay = 0
            context.loadRetryAttempt = 0
            Log.d(TAG, "onAdLoaded $ad")
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            Log.d(TAG, "onAdDisplayed $ad")
            adEventListener?.onAdDisplayed(RalvalorAdDef.AdType.interstitials, ad)
        }

        override fun onAdHidden(ad: MaxAd?) {
            Log.d(TAG, "onAdHidden $ad")
            // Loading starts as soon as the ad closes, so the next show can find it ready.
            context.adView?.loadAd()
            context.isPlaying = false
        }

        override fun onAdClicked(ad: MaxAd?) {
            Log.d(TAG, "onAdClicked $ad")
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            context.isPlaying = false
            context.loadRetryAttempt++
            // Exponential backoff, capped at 2^6 seconds
            val delay = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, context.loadRetryAttempt)).toLong())
            context.nextLoadDelay = delay
            Log.w(TAG, "onAdLoadFailed, retry:${context.loadRetryAttempt}, delay:$delay")
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            Log.d(TAG, "onAdDisplayFailed $ad, error:$error")
        }

        override fun onRewardedVideoStarted(ad: MaxAd?) {
            Log.d(TAG, "onRewardedVideoStarted $ad")
        }

        override fun onRewardedVideoCompleted(ad: MaxAd?) {
            Log.d(TAG, "onRewardedVideoCompleted $ad")
        }

        override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
            Log.d(TAG, "onUserRewarded $ad, $reward")
            context.rewardState = MaxRewardedAdContext.RewardState.Yes
        }
    }

    inner class RevenueEvent(private val context: MaxRewardedAdContext): MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd?) {
            adEventListener?.onAdRevenuePaid(ad)
        }
    }

}
