/*
 * Handles BillingManager results for MainActivity's purchase recovery. onPurchaseHistory hands
 * each purchase it is given to handlePurchase. onPurchasesRecovered turns recovered purchases into
 * a JSON array for showPurchaseRecord, or shows a no-payment error when there are none. A recovery
 * failure shows an error dialog instead, and both recovery outcomes dismiss the activity's
 * progress indicator. The remaining callbacks are left empty.
 */
package com.bramevik.supervpnfree.activity;

import com.android.billingclient.api.Purchase;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.billing.BillingManager;

import core.vpn.common.model.PurchaseRecord;
import core.vpn.common.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BillingRecoveryCallback implements BillingManager.BillingCallback {

	final MainActivity activity;

	BillingRecoveryCallback(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Purchases are queried only for accounts the server marks for recovery (as SignInCallback
	 * does): any signed-in account showed the no-purchase dialog at each start.
	 */
	@Override public void onConnected() {
		if (this.activity.appConfig.getUserAccount().isRecoverRequired()) {
			this.activity.payment.queryPurchases();
		}
	}

	@Override public void onDisconnected() {}

	@Override public void onErrorCode(int resultCode) {}

	@Override public void onCancelled() {}

	@Override public void onPurchaseHistory(List<Purchase> purchases) {
		// A null or empty list leaves the activity untouched.
		if (purchases != null && purchases.size() > 0) {
			for (Purchase record : purchases) {
				this.activity.handlePurchase(record);
			}
		}
	}

	@Override public void onPurchaseFailed(String productId, int resultCode) {}

	@Override public void onPurchasesIgnored(List<Purchase> purchases) {}

	@Override public void onPurchasesRecovered(List<Purchase> purchases) {
		// Records keep the order of purchases, and the raw Purchase list and its JSON summary go
		// to showPurchaseRecord together.
		List<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
		if (purchases != null) {
			for (Purchase record : purchases) {
				DebugLog.log("tttttt: " + record.getSku() + "    " + record.getOrderId() + "   " + record.getPurchaseToken());
				records.add(new PurchaseRecord(record.getSku(), record.getPurchaseToken()));
			}
		}

		try {
			if (purchases.size() > 0) {
				this.activity.showPurchaseRecord(purchases, toPurchaseJson(records));
			} else {
				this.activity.showErrorDialog(R.string.recover_no_payment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after a caught exception, so the progress indicator
			// does not stay up once a recovery result arrives.
			this.activity.dismissProgress();
		}

	}

	/**
	 * Serialises records in list order: one record with product "p" and token "t" gives
	 * [{"productId":"p","purchaseToken":"t"}], and an empty list gives "[]".
	 */
	private String toPurchaseJson(List<PurchaseRecord> purchases) throws JSONException {
		JSONArray recordArray = new JSONArray();
		for (PurchaseRecord record : purchases) {
			JSONObject object = new JSONObject();
			object.put("productId", record.getProductId());
			object.put("purchaseToken", record.getPurchaseToken());
			recordArray.put(object);
		}

		return recordArray.toString();
	}

	@Override public void onRecoveryFailed() {
		this.activity.showErrorDialog(R.string.recover_error);
		this.activity.dismissProgress();
	}

	@Override public void onFinished() {}
}
