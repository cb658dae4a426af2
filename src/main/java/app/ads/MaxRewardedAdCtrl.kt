/*
 * Wraps one AppLovin MAX rewarded ad behind show, isReady, hasReward and isShowing, creating the
 * ad and its context on first use. Loading runs off a countdown in the context's delay field.
 * onTick lowers it and calls loadAd when it reaches zero, failed loads reset it with exponential
 * backoff, and successful loads clear it. The AdEvent listener updates the shared context flags
 * and rewardState, and forwards display, hide and revenue events to listener. The public calls and
 * onRefresh return early or false once isDestroyed is set.
 */
package app.ads

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType as AdData
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxAdContext.RequestViewAction as DisplayState
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxRewardedAdContext
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class MaxRewardedAdCtrl : AdComponent() {
    private val TAG = "MaxRewardedAdCtrl"

    /**
     * Created lazily by ensureContextCreated and cleared in onDestroy.
     */
    private var currentContext :RewardedAdContext? = null

    // Reward of the current show; cleared at each show attempt.
    private var rewardState = MaxRewardedAdContext.RewardState.None

    override fun onDestroy() {
        super.onDestroy()
        currentContext?.let { destroyContext(it) }
        currentContext = null
    }

    private fun createRewardedAd() : RewardedAdContext {
        val context = RewardedAdContext(activity, AdData.video)
        context.ad = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", activity)
        // Both listeners hold this same context, so their callbacks change the delay, retryCount
        // and isShown values that the controller reads.
        context.ad!!.setListener(AdEvent(context))
        context.ad!!.setRevenueListener(RevenueEvent(context))
        return context
    }

    private fun destroyContext(context: RewardedAdContext) {
        Log.d(TAG, "destroyContext")

        // Returning on isDestroyed means a second destroy does nothing.
        if (context.ad == null || context.isDestroyed){
            return
        }

        context.displayState = DisplayState.None
        context.isDestroyed = true
        context.ad?.destroy()
        context.ad = null

        Log.d(TAG, "context is destroyed")
    }

    private fun ensureContextCreated() {
        // The first loadAd comes from tick rather than here. With a 1000 ms delay and 16 ms ticks,
        // delay drops to 8 after 62 ticks and the 63rd tick starts the load.
        if (currentContext == null && !isDestroyed) {
            currentContext = createRewardedAd().also {
                it.delay = TimeUnit.SECONDS.toMillis(1)
            }
        }
    }

    fun show()
    {
        if (isDestroyed) return
        ensureContextCreated()
        currentContext?.let { showView(it) }
    }

    private fun showView(context: RewardedAdContext) {
        if (context.isDestroyed || context.ad == null) {
            return
        }

        val ready = context.ad!!.isReady
        Log.d(TAG, "showRewardedAdView, ready:$ready")

        // Cleared before the ready check, so a show attempt with no ready ad still leaves
        // hasReward false.
        rewardState = MaxRewardedAdContext.RewardState.None

        // A not-ready ad is skipped without requesting a load; loading is left to tick and
        // onRefresh.
        if (ready) {
            context.isShown = true
            context.ad!!.showAd()
        }
    }

    fun isReady() : Boolean {
        if (isDestroyed) return false
        ensureContextCreated()
        return currentContext?.ad?.isReady ?: false
    }

    fun hasReward() : Boolean {
        if (isDestroyed) return false
        ensureContextCreated()
        return rewardState == MaxRewardedAdContext.RewardState.Yes
    }

    fun isShowing() : Boolean{
        if (isDestroyed) return false
        ensureContextCreated()
        // True from showAd until onAdHidden, onAdDisplayFailed or onAdLoadFailed resets it.
        return currentContext?.isShown ?: false
    }

    override fun onRefresh()
    {
        if (isDestroyed) return
        ensureContextCreated()
        currentContext?.let {
            // Setting delay to 1 makes the next tick with any positive deltaTime call loadAd, even
            // when the countdown was at zero.
            if (it.ad?.isReady == false) {
                it.delay = 1
            }
        }
    }

    private fun tick(context: RewardedAdContext, deltaTime:Int) {
        if (context.isDestroyed || context.ad == null) {
            return
        }

        // The countdown pauses while an ad is playing. A pending retry resumes after onAdHidden
        // or onAdDisplayFailed clears isShown.
        if (context.isShown) {
            return
        }
        // Zero means no retry is pending, either because the ad loaded or because a load is
        // already in flight.
        if (context.delay <= 0) {
            return
        }
        var retryLoad = false
        context.delay -= deltaTime
        if (context.delay <= 0) {
            // Clamping at zero stops the load from firing again on later ticks.
            context.delay = 0
            retryLoad = true
        }
        if (retryLoad) {
            Log.w(TAG, "tick, retry load ad")
            context.ad?.loadAd()
        }
    }

    override fun onTick(deltaTime: Int) {
        super.onTick(deltaTime)
        currentContext?.let { tick(it, deltaTime) }
    }

    inner class AdEvent(private val context: RewardedAdContext) : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd?) {
            // Resetting retryCount makes the next failure start again at a 2 s backoff.
            context.delay = 0
            context.retryCount = 0
            Log.d(TAG, "onAdLoaded $ad")
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            Log.d(TAG, "onAdDisplayed $ad")
            listener?.onAdDisplayed(context, ad)
        }

        override fun onAdHidden(ad: MaxAd?) {
            Log.d(TAG, "onAdHidden $ad")
            // A shown ad is used up, so the next one is requested as soon as the current one
            // closes.
            context.ad?.loadAd()
            context.isShown = false
            listener?.onAdHidden(context, ad)
        }

        override fun onAdClicked(ad: MaxAd?) {
            Log.d(TAG, "onAdClicked $ad")
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            context.isShown = false
            // First failure gives 2^1 = 2000 ms and the third gives 8000 ms. From the sixth
            // failure on the exponent stays at 6, giving 64000 ms.
            context.retryCount++
            // Exponential backoff, capped at 2^6 seconds
            val delay = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, context.retryCount)).toLong())
            context.delay = delay
            Log.w(TAG, "onAdLoadFailed, retry:${context.retryCount}, delay:$delay")
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            Log.d(TAG, "onAdDisplayFailed $ad, error:$error")
            // The ad is used up as on a close: load the next one and end the show.
            context.ad?.loadAd()
            context.isShown = false
        }

        override fun onRewardedVideoStarted(ad: MaxAd?) {
            Log.d(TAG, "onRewardedVideoStarted $ad")
        }

        override fun onRewardedVideoCompleted(ad: MaxAd?) {
            Log.d(TAG, "onRewardedVideoCompleted $ad")
        }

        override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
            Log.d(TAG, "onUserRewarded $ad, $reward")
            // Stays Yes until the next showView resets it, so hasReward can be polled after the ad
            // closes.
            rewardState = MaxRewardedAdContext.RewardState.Yes
        }
    }

    inner class RevenueEvent(private val context: RewardedAdContext): MaxAdRevenueListener {
        /**
         * Passes the context along so the receiver can tell which ad earned the revenue.
         */
        override fun onAdRevenuePaid(ad: MaxAd?) {
            listener?.onAdRevenuePaid(context, ad)
        }
    }

}
