/*
 * Base per-ad state: the host activity, a pending view request that starts as None, and a
 * destroyed flag.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity

open class MaxAdContext(
    val activity: Activity,
) {
    var requestViewAction: RequestViewAction = RequestViewAction.None
    var isDestroy = false

    enum class RequestViewAction {
        None, Show, Hide
    }
}
