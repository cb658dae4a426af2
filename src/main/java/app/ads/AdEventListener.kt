/*
 * Per-slot ad lifecycle callbacks; only onAdLoaded is always given a non-null ad.
 */
package app.ads

import com.applovin.mediation.MaxAd

interface AdEventListener {
    fun onAdLoaded(slot: AdSlot, ad: MaxAd)
    fun onAdDisplayed(slot: AdSlot, ad: MaxAd?)
    fun onAdRevenuePaid(slot: AdSlot, ad: MaxAd?)
    fun onAdHidden(slot: AdSlot, ad: MaxAd?)
}
