/*
 * Runs a single in-app purchase for the product id and payload passed as intent extras.
 * BillingService sends the requests, and ShopPurchaseObserver receives the results once it is
 * registered with ResponseHandler. When a PURCHASED change arrives, the signed data and signature
 * go back to the caller through setResult, and the activity finishes. onStart also replays one
 * purchase saved under the "shop_activity" preferences namespace, after clearing its productId
 * key. The observer is registered in onCreate and onStart and unregistered in onStop, and the
 * billing service is unbound in onDestroy.
 */
package com.renrora.android.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.android.engine.BillingService.RequestPurchase;
import com.renrora.android.engine.BillingService.RestoreTransactions;
import com.renrora.android.engine.Consts.PurchaseState;
import com.renrora.android.engine.Consts.ResponseCode;

public class ShopActivity extends RenroraActivity {
	public static final String TAG = "ShopActivity";

	/**
	 * These ids are compared with mProductId to choose the confirmation message. Only JADORE,
	 * STARS and CREDITS_200 get a message of their own.
	 */
	public static final String PRODUCT_PREMIUM = "premium";
	public static final String PRODUCT_STARS = "stars";
	public static final String PRODUCT_JADORE = "jadore";

	public static final String PRODUCT_CREDITS_100 = "renrora_credits_100";
	public static final String PRODUCT_CREDITS_200 = "renrora_credits_200";
	public static final String PRODUCT_CREDITS_500 = "renrora_credits_500";
	public static final String PRODUCT_CREDITS_1000 = "renrora_credits_1000";

	public static final String PRODUCT_TEST = "android.test.purchased";

	/**
	 * Intent extra keys read in onCreate. Both must be present for a purchase request to be sent.
	 */
	public static final String PAYLOAD = "payload";
	/**
	 * Preferences namespace that onStart reads to find a saved purchase waiting to be replayed.
	 */
	public static final String SHARED_PREF_NAMESPACE = "shop_activity";
	public static final String PRODUCT_ID = "product_id";

	private TextView tvShop;

	private BillingService mBillingService;
	private String mProductId;
	private String mPayload;
	private ShopPurchaseObserver mShopPurchaseObserver;

	/**
	 * Created in onCreate on the UI thread and passed to the observer before any billing call is
	 * made.
	 */
	private Handler mHandler;
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Key set to true in the activity's own getPreferences store, not in SHARED_PREF_NAMESPACE,
	 * once RestoreTransactions succeeds.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	private enum Managed {
		MANAGED, UNMANAGED
	}

	/**
	 * Assigned in the constructor so the layout id is already set before any lifecycle method
	 * runs, super.onCreate included.
	 */
	public ShopActivity() {
		iMainLayout = R.layout.shop;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");

		mHandler = new Handler();
		// The handler must exist before the observer is built, and setContext must run before any
		// billing request below.
		mShopPurchaseObserver = new ShopPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		uiMapping();

		ResponseHandler.register(mShopPurchaseObserver);

		// Callers must start this activity with extras, because getExtras returns null otherwise
		// and the next line would throw.
		Bundle b = this.getIntent().getExtras();
		mProductId = b.getString(PRODUCT_ID);
		mPayload = b.getString(PAYLOAD);

		debug("ShopActivity", "product_id=" + mProductId);
		debug("ShopActivity", "payload=" + mPayload);

		// Run by the positive button. It repeats the same check-then-request steps as the block
		// further down, and does nothing while mPayload is null.
		DialogInterface.OnClickListener cbBuyConfirmed = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mPayload != null) {
					if (!mBillingService.checkBillingSupported()) {
						debug("ShopActivity", "ERROR : Billing Not Supported !");
					} else {
						debug("ShopActivity", "Billing supported :)");
						if (!mBillingService.requestPurchase(mProductId, mPayload)) {
							debug("ShopActivity",
									"mBillingService.requestPurchase KO : ERROR When request Purchase !");
						} else
							debug("mBillingService.requestPurchase OK");
					}
				}
			}
		};

		// The default message is confirm_buy. For example, PRODUCT_STARS selects confirm_buy_star,
		// while PRODUCT_CREDITS_100, 500 and 1000 keep the default.
		String message = getResources().getString(R.string.confirm_buy);
		if (PRODUCT_JADORE.equals(mProductId))
			message = getResources().getString(R.string.confirm_buy_love);
		else if (PRODUCT_STARS.equals(mProductId))
			message = getResources().getString(R.string.confirm_buy_star);
		else if (PRODUCT_CREDITS_200.equals(mProductId))
			message = getResources().getString(R.string.confirm_buy_credits);

		// No cancels the dialog and finishes the activity. Yes runs cbBuyConfirmed.
		AlertDialog.Builder dialConfirmBuy = new AlertDialog.Builder(this);

		dialConfirmBuy
				.setTitle(getResources().getString(R.string.confirm_text))
				.setMessage(message)
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						})
				.setPositiveButton(getResources().getString(R.string.yes), cbBuyConfirmed);

		// With both extras set, the purchase is requested right away. With an id but a null
		// payload, nothing is requested and the activity stays open. With a null id, an error
		// toast is shown and the activity finishes.
		if (mProductId != null) {
			if (mPayload != null) {
				// If billing is not supported or the request fails, this is only logged, and the
				// activity remains open.
				if (!mBillingService.checkBillingSupported()) {
					debug("ShopActivity", "ERROR : Billing Not Supported !");
				} else {
					debug("ShopActivity", "Billing supported :)");
					if (!mBillingService.requestPurchase(mProductId, mPayload)) {
						debug("ShopActivity",
								"mBillingService.requestPurchase KO : ERROR When request Purchase !");
					} else
						debug("mBillingService.requestPurchase OK");
				}
			}
		} else {
			debug("mProductId is Null ! cannot buy nothing ...");
			Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		debug(TAG, "onStart");
		debug("register(mShopPurchaseObserver)");
		ResponseHandler.register(mShopPurchaseObserver);

		// An empty productId means there is no saved purchase to replay.
		String productId = ActivityHelper.getPreference(this, SHARED_PREF_NAMESPACE, "productId");
		if (productId.length() > 0) {
			debug(TAG, "retrieve preference");
			String orderId = ActivityHelper.getPreference(this, SHARED_PREF_NAMESPACE, "orderId");
			String developperPayload = ActivityHelper.getPreference(this, SHARED_PREF_NAMESPACE,
					"developerPayload");
			long purchaseTime = ActivityHelper.getLongPreference(this, SHARED_PREF_NAMESPACE,
					"purchaseTime");
			String signedData = ActivityHelper.getPreference(this, SHARED_PREF_NAMESPACE,
					"signedData");
			String signature = ActivityHelper.getPreference(this, SHARED_PREF_NAMESPACE, "signature");
			int quantity = ActivityHelper.getIntPreference(this, SHARED_PREF_NAMESPACE, "quantity");

			// The key is cleared before posting, so a later onStart does not replay the same
			// purchase a second time.
			ActivityHelper.addPreference(this, SHARED_PREF_NAMESPACE, "productId", "");

			// The saved purchase is handed to the observer as a PURCHASED change, using the stored
			// quantity, time, payload, signed data and signature.
			mShopPurchaseObserver.postPurchaseStateChange(PurchaseState.PURCHASED, productId,
					quantity, purchaseTime, developperPayload, signedData, signature);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		debug(TAG, "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		debug("unregister(mShopPurchaseObserver)");
		// Paired with the register call in onStart, so the observer gets no billing callbacks
		// while the activity is stopped.
		ResponseHandler.unregister(mShopPurchaseObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		debug("onDestroy : mBillingService.unbind()");
		mBillingService.unbind();
	}

	@Override
	public void uiMapping() {
		super.uiMapping();
		tvShop = (TextView) findViewById(R.id.tvShop);
	}

	/**
	 * Receives the billing callbacks for this activity. It is bound to ShopActivity.this so that
	 * it can call setResult and finish.
	 */
	private class ShopPurchaseObserver extends PurchaseObserver {
		public ShopPurchaseObserver(Handler handler) {
			super(ShopActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			debug(TAG, "supported: " + supported);
			if (supported) {
				debug(TAG, "Biling is Supported OK :)");
			} else {
				debug(TAG, "Biling Not Supported KO :(");
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, final String itemId,
				int quantity, long purchaseTime, String developerPayload, String signedData,
				String signature) {

			debug(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			// Only PURCHASED ends the activity. Every other state is only logged.
			if (purchaseState == PurchaseState.PURCHASED) {
				debug(TAG, "PurchaseState.PURCHASED TODO : Update UI !!!! ! ");

				Intent intent = new Intent();
				Bundle data = new Bundle();
				// The caller reads the result under the keys "data" and "sig".
				data.putString("data", signedData);
				data.putString("sig", signature);
				intent.putExtras(data);
				debug(TAG, "setResult(Activity.RESULT_OK, intent)");
				setResult(RESULT_OK, intent);

				finish();
			}

		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			debug(TAG, request.mProductId + ": " + responseCode);
			// This only reports whether the request was accepted. The purchase outcome itself
			// arrives later through onPurchaseStateChange.
			if (responseCode == ResponseCode.RESULT_OK) {
				debug(TAG, "purchase was successfully sent to server");
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				debug(TAG, "user canceled purchase");
			} else {
				debug(TAG, "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				debug(TAG, "completed RestoreTransactions request");
				// Mark the purchase database as initialized.
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else {
				debug(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

}
