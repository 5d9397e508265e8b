// Stand-in for the Play in-app billing (v2) sample's ResponseHandler: passes billing answers to the registered
// observer. Nothing here reports a purchase by itself; only a caller of purchaseResponse() does.
package com.renrora.android.engine;

import android.content.Context;

import com.renrora.android.engine.BillingService.RequestPurchase;
import com.renrora.android.engine.Consts.PurchaseState;
import com.renrora.android.engine.Consts.ResponseCode;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) sPurchaseObserver = null;
	}

	static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}

	/** A purchase state change as the market reports it. With no observer listening, it is saved where
	 * ShopActivity.onStart looks for a pending purchase to replay. */
	public static synchronized void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			String orderId, int quantity, long purchaseTime, String developerPayload, String signedData, String signature) {
		// The sample saves every purchase to its database, observer or not; here it is saved only
		// without one.
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload,
					signedData, signature);
			return;
		}
		context.getSharedPreferences(ShopActivity.SHARED_PREF_NAMESPACE, Context.MODE_PRIVATE).edit()
				.putString("productId", productId).putString("orderId", orderId).putInt("quantity", quantity)
				.putLong("purchaseTime", purchaseTime).putString("developerPayload", developerPayload)
				.putString("signedData", signedData).putString("signature", signature).commit();
	}
}
