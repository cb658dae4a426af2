/*
 * Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing): parses the
 * SKU JSON it is given (Play's keys) and answers the price members PurchaseVerifier reads.
 * Malformed JSON throws JSONException, as the library does.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
