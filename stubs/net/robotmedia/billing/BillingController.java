package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * Stand-in for the store's in-app billing library. No store is on this machine: billing is not
 * supported and nothing is purchased, unless a test's own call to setStore says otherwise. It
 * answers the registered observers through their callbacks.
 */
public class BillingController {

	private static final Set<AbstractBillingObserver> observers = new LinkedHashSet<AbstractBillingObserver>();
	private static final Set<String> purchased = new HashSet<String>();
	private static boolean billingSupported;

	/** For tests only: whether the store supports billing, and which items it has sold. */
	public static void setStore(boolean supported, String... purchasedItems) {
		billingSupported = supported;
		purchased.clear();
		Collections.addAll(purchased, purchasedItems);
	}

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	// A copy, since a callback may unregister its observer.
	private static List<AbstractBillingObserver> observers() {
		return new ArrayList<AbstractBillingObserver>(observers);
	}

	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver observer : observers()) {
			observer.onBillingChecked(billingSupported);
		}
	}

	public static boolean isPurchased(Context context, String itemId) {
		return purchased.contains(itemId);
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		BillingRequest.ResponseCode response = !billingSupported
				? BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE
				: purchased.contains(itemId) ? BillingRequest.ResponseCode.RESULT_OK
						: BillingRequest.ResponseCode.RESULT_USER_CANCELED;
		for (AbstractBillingObserver observer : observers()) {
			observer.onRequestPurchaseResponse(itemId, response);
		}
		if (response == BillingRequest.ResponseCode.RESULT_OK) {
			purchaseStateChanged(itemId);
		}
	}

	public static void restoreTransactions(Context context) {
		for (String itemId : purchased) {
			purchaseStateChanged(itemId);
		}
		for (AbstractBillingObserver observer : observers()) {
			observer.onTransactionsRestored();
		}
	}

	private static void purchaseStateChanged(String itemId) {
		for (AbstractBillingObserver observer : observers()) {
			observer.onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED);
		}
	}
}
