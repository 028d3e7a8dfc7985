package net.robotmedia.billing;

/** Stand-in for the store's in-app billing library: the answers to a purchase request. */
public class BillingRequest {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE
	}
}
