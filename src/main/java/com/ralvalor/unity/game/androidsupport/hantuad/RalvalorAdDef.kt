/*
 * Names the three ad kinds, interstitials, banner and video, as one nested enum.
 */
package com.ralvalor.unity.game.androidsupport.hantuad

object RalvalorAdDef {
    enum class AdType {
        interstitials,
        banner,
        video
    }
}
