package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import com.applovin.mediation.MaxAd
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef

/**
 * The same listener instance goes to every controller through RalvalorMaxAdManager.setEventListener.
 */
interface MaxAdEventListener {
    //must be called when ad is successfully displayed
    fun onAdDisplayed(adType: RalvalorAdDef.AdType, ad:MaxAd);
    fun onAdRevenuePaid(ad:MaxAd);
}
