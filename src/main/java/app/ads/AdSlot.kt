/*
 * Mutable per-slot state: the ad unit id, display and load states, a destroyed flag and a shown-at
 * time, all set to defaults until other ad code changes them.
 */
package app.ads

import android.app.Activity
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType as AdData
import com.ralvalor.unity.game.androidsupport.hantuad.maxad.MaxAdContext.RequestViewAction as DisplayState
import app.adcommon.LoadState

open class AdSlot(val activity: Activity, val adType: AdData) {
    var adUnitId: String = ""
    var displayState = DisplayState.None
    var loadState = LoadState.None
    var isDestroyed: Boolean = false
    var shownAt: Long = 0

}
