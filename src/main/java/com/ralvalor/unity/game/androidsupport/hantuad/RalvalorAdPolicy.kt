/*
 * Holds mutable pacing state (last close time, player level, counted level starts) together with
 * fixed thresholds and switches that the ad code reads.
 */
package com.ralvalor.unity.game.androidsupport.hantuad

class RalvalorAdPolicy {
    var lastTimeCloseAd = 0L

    var level = 0
    var interstitialStartLevelCount = 0

    val interstitialLevel = 8

    val isEnabled = true

    val isSpacingEnabled = true
}
