package app.ads

import com.applovin.mediation.MaxAd

/**
 * Only onAdLoaded guarantees a non-null MaxAd.
 */
interface AdEventListener {
    fun onAdLoaded(slot: AdSlot, max: MaxAd)
    fun onAdDisplayed(slot: AdSlot, metaData: MaxAd?)
    fun onAdClicked(slot: AdSlot, metaData: MaxAd?)
    fun onAdHidden(slot: AdSlot, metaData: MaxAd?)
}
