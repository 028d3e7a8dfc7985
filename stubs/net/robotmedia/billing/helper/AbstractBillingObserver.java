/*
 * Keeps the restored-transactions flag in this object only and ignores the activity, unlike the
 * library, which stores it in the activity's default shared preferences.
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

/**
 * Stand-in for the store's in-app billing library: receives BillingController's answers for one
 * activity.
 */
public abstract class AbstractBillingObserver {

	private boolean transactionsRestored;

	public AbstractBillingObserver(Activity activity) {
	}

	public boolean isTransactionsRestored() {
		return transactionsRestored;
	}

	public void onTransactionsRestored() {
		transactionsRestored = true;
	}

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
