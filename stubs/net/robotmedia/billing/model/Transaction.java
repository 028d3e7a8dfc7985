package net.robotmedia.billing.model;

/** Stand-in for the store's in-app billing library: the state of a purchased item. */
public class Transaction {

	public enum PurchaseState {
		PURCHASED
	}
}
