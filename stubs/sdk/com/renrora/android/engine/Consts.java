// Stand-in for the Play in-app billing (v2) sample's Consts: the states and codes ShopActivity reads.
package com.renrora.android.engine;

public class Consts {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}

	/**
	 * The sample also has CANCELED and REFUNDED.
	 */
	public enum PurchaseState {
		PURCHASED
	}
}
