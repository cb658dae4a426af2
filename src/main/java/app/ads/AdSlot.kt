package app.ads

import android.app.Activity
import app.adcommon.AdData
import app.adcommon.DisplayState
import app.adcommon.LoadState

/**
 * Mutable load and display state for one ad unit.
 */
open class AdSlot(val activity: Activity, val adType: AdData) {
    var adUnitId: String = ""
    var displayState = DisplayState.None
    var loadState = LoadState.None
    var isReady: Boolean = false
    var loadedAt: Long = 0

}
