/*
 * Base for ad controllers: start stores the activity and coroutine scope, onRefresh and onTick are
 * hooks for subclasses, and onDestroy sets the flag behind isDestroyed.
 */
package app.ads

import android.app.Activity
import androidx.annotation.CallSuper
import kotlinx.coroutines.CoroutineScope

open class AdComponent {


    protected var listener: AdEventListener? = null
        private set



    protected lateinit var coroutineScope: CoroutineScope
    protected lateinit var activity: Activity


    private var destroyed = false

    /**
     * This must run before a subclass reads activity or coroutineScope, because both are lateinit
     * and throw until they are set.
     */
    open fun start(activity: Activity, coroutineScope: CoroutineScope) {
        this.activity = activity
        this.coroutineScope = coroutineScope
    }

    fun setAdEventListener(listener: AdEventListener?) {
        this.listener = listener
    }

    open fun onRefresh() {}

    open fun onTick(delta: Int) {}

    @CallSuper
    open fun onDestroy() {
        destroyed = true
    }

    protected val isDestroyed get() = destroyed
}
