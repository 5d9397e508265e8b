// Stand-in for the Play in-app billing (v2) sample's PurchaseObserver: billing answers reach it on its handler.
package com.renrora.android.engine;

import android.app.Activity;
import android.os.Handler;

import com.renrora.android.engine.BillingService.RequestPurchase;
import com.renrora.android.engine.BillingService.RestoreTransactions;
import com.renrora.android.engine.Consts.PurchaseState;
import com.renrora.android.engine.Consts.ResponseCode;

/**
 * The activity argument is ignored, whereas the billing sample keeps it to start the market's buy
 * page from a pending intent; this stub has no such method.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload, String signedData, String signature);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload, final String signedData, final String signature) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, signedData, signature);
			}
		});
	}

	void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
