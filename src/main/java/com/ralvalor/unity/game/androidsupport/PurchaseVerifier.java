/*
 * Sends a Play Billing purchase to IapManager for verification and exposes the outcome through
 * polled fields. initBilling must run first, because it registers the listener whose callbacks
 * record the result. verifyPurchase sets status to 0 and inProgress to true. onSuccess then sets
 * status to 1, or onFailure sets it to 2, and either clears inProgress.
 */
package com.ralvalor.unity.game.androidsupport;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import iap.IapConfig;
import iap.IapManager;
import iap.IapResult;

import java.util.ArrayList;

public class PurchaseVerifier {
	private boolean inProgress;
	/**
	 * 0 while no result is known, 1 after success, 2 after failure.
	 */
	private int status = 0;

	IapManager.Listener billingListener = new IapManager.Listener() {
		@Override
		public void onFailure(int i, IapResult iapDetails) {
			onPurchaseFailed(i, iapDetails);
		}

		@Override
		public void onSuccess(IapResult iapDetails) {
			onPurchaseSuccess(iapDetails);
		}
	};

	private void onPurchaseFailed(int i, IapResult iapDetails) {
		this.inProgress = false;
		this.status = 2;
	}

	private void onPurchaseSuccess(IapResult iapDetails) {
		this.inProgress = false;
		this.status = 1;
	}

	public int getStatus() {
		return this.status;
	}

	public void initBilling(Context activity) {
		IapConfig.setDebug(true);
		IapConfig.setLogLevel(12);
		IapManager.getInstance().init(activity);
		IapManager.getInstance().setListener(billingListener);
	}

	public boolean isInProgress() {
		return inProgress;
	}

	/**
	 * Only the first SKU of the purchase is sent. The price, currency and micros come from
	 * skuDetails, and the order id, token and time come from the purchase. Any exception is
	 * swallowed, so callers only ever see the polled status.
	 */
	public void verifyPurchase(Purchase purchase, SkuDetails skuDetails) {
		this.status = 0;
		this.inProgress = true;
		try {
			ArrayList<String> sku = purchase.getSkus();
			if (sku.isEmpty()) {
				Log.e("verifyPurchase", "verifyPurchase no sku");
				return;
			}

			String psku = sku.get(0);
			Log.d("verifyPurchase", "sku is " + psku);
			IapManager.getInstance().verifyPurchase("inapp",
					psku,
					skuDetails.getPrice(),
					skuDetails.getPriceAmountMicros(),
					skuDetails.getPriceCurrencyCode(),
					purchase.getOrderId(),
					purchase.getPurchaseToken(),
					purchase.getPurchaseTime(),
					"Hello");
		} catch (Exception e) {
		}
	}
}
