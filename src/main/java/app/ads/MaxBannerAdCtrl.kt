/*
 * Drives one bottom-anchored banner ad through a per-frame countdown. Public calls and SDK
 * callbacks only set fields on a MaxBannerAd context, and onTick applies them. show() attaches the
 * view to the activity's content root and requests Show, and hide() requests Hide. tick then calls
 * loadAd when the nextLoadDelay countdown reaches zero, and switches visibility and auto-refresh
 * once the requested state can be met. The load listener and onRefresh update the context under a
 * lock on it. The context is created lazily by show, isReady or onRefresh and is torn down in
 * onDestroy.
 */
package app.ads

import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType as AdData
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxAdContext.RequestViewAction as DisplayState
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
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class MaxBannerAdCtrl : AdComponent() {
    private val tag = "MaxBannerAdCtrl"
    /**
     * Created lazily by ensureContext and set back to null in onDestroy; while it is null, onTick
     * does nothing.
     */
    private var context: MaxBannerAd? = null

    override fun onTick(delta: Int) {
        super.onTick(delta)
        val context = this.context
        if (context != null) {
            tick(context, delta)
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        if (isDestroyed) {
            return
        }
        ensureContext()
        val context = this.context
        // For a context with nothing loaded, a nextLoadDelay of 1 ms makes the next tick with any
        // positive delta call loadAd.
        if (context != null && !context.isLoaded) {
            synchronized(context) {
                context.nextLoadDelay = 1
            }
        }
    }

    /**
     * Tears the view down through destroyContext and clears the field; show, hide and isReady
     * check isDestroyed first, so they do not build a new context afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        val context = this.context
        if (context != null) {
            destroyContext(context)
        }
        this.context = null
        super.onDestroy()
    }

    /**
     * Only attaches the view and records a Show request; the view becomes visible on a later tick,
     * after the ad has loaded.
     */
    fun show() {
        if (isDestroyed) {
            return
        }
        ensureContext()
        val context = this.context
        if (context != null) {
            showView(context)
        }
    }

    /**
     * Does not create a context; if there is none yet, there is nothing to hide.
     */
    fun hide() {
        if (isDestroyed) {
            return
        }
        val context = this.context
        if (context != null) {
            this@MaxBannerAdCtrl.hideView(context)
        }
    }

    /**
     * Reading this creates the context on first use, which also schedules the first load 1 s
     * later.
     */
    val isReady: Boolean
        get() {
            if (isDestroyed) {
                return false
            }
            ensureContext()
            val context = this.context
            return context != null && context.isLoaded
        }

    // Privates
    private fun tick(context: MaxBannerAd, delta: Int) {
        val view = context.bannerView!!
        // nextLoadDelay is a countdown in milliseconds to the next loadAd; zero or less means no
        // load is pending.
        if (!context.isLoaded && context.nextLoadDelay > 0) {
            // Example: from 1000 with a delta of 16 per tick, the 63rd tick brings it to -8, which
            // is clamped to 0 and starts one loadAd.
            context.nextLoadDelay -= delta
            if (context.nextLoadDelay <= 0) {
                context.nextLoadDelay = 0
                view.loadAd()
            }
        }
        // A load that finished while a countdown was still running cancels that countdown.
        if (context.isLoaded && context.nextLoadDelay > 0) {
            context.nextLoadDelay = 0
        }
        // Hide is applied at once; INVISIBLE keeps the view attached, so a later showView does not
        // add it again.
        if (context.displayState === DisplayState.Hide) {
            context.displayState = DisplayState.None
            view.visibility = View.INVISIBLE
            view.stopAutoRefresh()
        } else if (context.displayState === DisplayState.Show) {
            if (context.isLoaded) {
                context.displayState = DisplayState.None
                view.visibility = View.VISIBLE
                view.startAutoRefresh()
            } else {
                // With no load pending, another attempt is scheduled 10 s later, so a pending Show
                // keeps retrying.
                if (context.nextLoadDelay <= 0) {
                    context.nextLoadDelay = TimeUnit.SECONDS.toMillis(10)
                }
            }
        }
    }

    /**
     * Builds the context with its view GONE and not yet attached; both listeners capture this
     * context object rather than the field, so callbacks update only this view's context.
     */
    private fun createContext(): MaxBannerAd {
        val context = MaxBannerAd(activity, AdData.banner)
        val bannerAd = MaxAdView("YOUR_BANNER_AD_UNIT_ID", activity)
        bannerAd.visibility = View.GONE
        context.bannerView = bannerAd
        bannerAd.setListener(BannerAdListener(context))
        bannerAd.setRevenueListener(BannerRevenueListener(context))
        Log.d(tag, "Create banner $bannerAd")
        return context
    }

    private fun destroyContext(context: MaxBannerAd) {
        Log.d(tag, "destroyContext")
        val view = context.bannerView
        // Once isDestroyed is true, this block and the load callbacks skip the context, so
        // destroying twice does nothing.
        if (view != null && !context.isDestroyed) {
            context.displayState = DisplayState.None
            context.isDestroyed = true
            // Detach
            val parent = view.parent as ViewGroup?
            view.destroy()
            // The parent is read before destroy so the view can still be removed from its layout
            // afterwards.
            if (parent != null) {
                parent.removeView(view)
            }
            context.bannerView = null
            Log.d(tag, "context is destroyed")
        }
    }

    private fun ensureContext() {
        if (context == null) {
            context = createContext()
            // The first load starts 1 s after creation, through tick.
            context!!.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
        }
    }

    private fun hideView(context: MaxBannerAd) {
        Log.d(tag, "hideView")
        context.displayState = DisplayState.Hide
    }

    private fun showView(context: MaxBannerAd) {
        // Returns if the view is already visible or a Show is already pending, so repeated calls
        // do nothing.
        if (context.bannerView?.visibility == View.VISIBLE || (context.displayState === DisplayState.Show)) {
            return
        }
        Log.d(tag, "showView")

        val view = context.bannerView!!

        // Attach
        if (view.parent == null) {
            val height = AppLovinSdkUtils.dpToPx(context.activity, 50) // 50 dp high
            val width = FrameLayout.LayoutParams.MATCH_PARENT
            // Full width and 50 dp high, so at a density of 2.0 the banner is 100 px tall.
            val params = FrameLayout.LayoutParams(width, height)
            // Anchored to the bottom centre of the activity's content frame.
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            view.layoutParams = params
            val rootView = context.activity.findViewById<ViewGroup>(android.R.id.content)
            rootView!!.addView(view)
        }

        context.displayState = DisplayState.Show
        // If nothing is loaded and no load is counting down, one is scheduled 1 s ahead; tick then
        // keeps retrying every 10 s while Show is pending.
        if (!context.isLoaded && context.nextLoadDelay <= 0L) {
            context.nextLoadDelay = TimeUnit.SECONDS.toMillis(1)
        }
    }

    /**
     * Callbacks update the shared context under its lock and return early once destroyContext has
     * marked it destroyed.
     */
    inner class BannerAdListener(private val context: MaxBannerAd) : MaxAdViewAdListener {
        override fun onAdExpanded(ad: MaxAd) {
            Log.d(tag, "onAdExpanded")
        }

        override fun onAdCollapsed(ad: MaxAd) {
            Log.d(tag, "onAdCollapsed")
        }

        override fun onAdLoaded(ad: MaxAd) {
            Log.d(tag, "onAdLoaded $ad")

            if (context.isDestroyed) {
                return
            }
            synchronized(context) {
                context.isLoaded = true
                context.nextLoadDelay = 0
                context.retryCount = 0
            }
            Log.d(tag, "view is loaded")
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(tag, "onAdDisplayed")
            listener?.onAdDisplayed(context, ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            Log.d(tag, "onAdHidden")
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Log.d(tag, "onAdLoadFailed")

            if (context.isDestroyed) {
                return
            }
            synchronized(context) {
                context.isLoaded = false
                context.retryCount++
                // Exponential backoff, capped at 2^6 seconds
                val delay = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.toDouble(), context.retryCount.toDouble())).toLong())
                // Example: retryCount 1 waits 2 s, 3 waits 8 s, and 6 or more waits 64 s; tick
                // calls loadAd when that countdown runs out.
                context.nextLoadDelay = delay
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            Log.d(tag, "onAdDisplayFailed")
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(tag, "onAdClicked")
            listener?.onAdLoaded(context, ad)
        }
    }

    /**
     * Forwards revenue events together with the banner's context, so the outer listener knows
     * which slot paid.
     */
    inner class BannerRevenueListener(private val context: MaxBannerAd) : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            listener?.onAdRevenuePaid(context, ad)
        }
    }
}
