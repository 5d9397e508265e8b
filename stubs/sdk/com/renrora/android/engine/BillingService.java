// Stand-in for the Play in-app billing (v2) sample's BillingService: billing is "supported" but no purchase
// ever completes: each request is answered RESULT_USER_CANCELED.
package com.renrora.android.engine;

import android.content.Context;

import com.renrora.android.engine.Consts.ResponseCode;

public class BillingService {

	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		// The sample asks the market; here the user always cancels.
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public void unbind() {
	}
}
