/*
 * Shows the wallpaper's settings screen and handles the pro purchase through the billing
 * controller. onCreate registers an observer whose callbacks forward to this activity and checks
 * billing support, restoring past transactions when it is supported and showing a dialog when it
 * is not. It then loads top_prefs or free_prefs depending on whether "kemopetrol" equals "sauna".
 * Clicking goPro requests the purchase. Each purchase state change runs updateOwnedItems, which
 * writes that flag and restarts the screen the first time so the full preferences appear.
 */
package com.meldenor.cincodemayo.lwp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class Settings extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	/**
	 * Id shared by showDialog and onCreateDialog.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private AbstractBillingObserver mBillingObserver;
	SharedPreferences prefs;
	private Preference mProPref;

	private Dialog createDialog(int titleId, int messageId) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId).setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);
		return dialog.create();
	}

	
	public void onBillingChecked(boolean supported) {
		if (supported) {
			// Skipped when the observer reports them already restored.
			restoreTransactions();
		} else {
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBillingObserver = new AbstractBillingObserver(this) {
			@Override
			public void onBillingChecked(boolean supported) {
				Settings.this.onBillingChecked(supported);
			}

			@Override
			public void onPurchaseStateChanged(String itemId,
					Transaction.PurchaseState state) {
				Settings.this.onPurchaseStateChanged(itemId, state);
			}

			@Override
			public void onRequestPurchaseResponse(String itemId,
					BillingRequest.ResponseCode response) {
				Settings.this.onRequestPurchaseResponse(itemId, response);
			}
		};
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		// Runs before any preferences load, so an already-owned purchase can restart the screen
		// straight away.
		updateOwnedItems();

		prefs = getSharedPreferences("settings", 0);
		// Points the preference widgets at the same "settings" file the wallpaper reads.
		getPreferenceManager().setSharedPreferencesName("settings");
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.init_prefs);

		if (prefs.getString("kemopetrol", "").equals("sauna")) {
			addPreferencesFromResource(R.xml.top_prefs);
		} else {
			addPreferencesFromResource(R.xml.free_prefs);
			// goPro exists only in the free layout, so the listener is attached only here.
			mProPref = findPreference("goPro");
			mProPref.setOnPreferenceClickListener(this);
		}

	}

	@Override
	public boolean onPreferenceClick(Preference item) {

		if (item.getKey().equals("goPro")) {

			BillingController.requestPurchase(this,
					"com.meldenor.cincodemayo.lwp.pro", true);
		}

		// Every click is reported as handled.
		return true;
	}

	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Unregistered before teardown so the observer no longer forwards callbacks here.
		BillingController.unregisterObserver(mBillingObserver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {

		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;

		default:
			// Unknown ids yield no dialog.
			dialog = null;
			break;
		}
		return dialog;
	}


	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		updateOwnedItems();
	}

	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {

	}

	private void restoreTransactions() {
		if (!mBillingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);
		}
	}

	private void updateOwnedItems() {

		if (BillingController.isPurchased(this,
				"com.meldenor.cincodemayo.lwp.pro")) {
			SharedPreferences msauna = getSharedPreferences("settings",
					MODE_PRIVATE);
			// The restart happens only when the flag is not yet set. Finishing and relaunching the
			// same intent without animation lets onCreate pick top_prefs, and since startActivity
			// only queues the launch, the commit below lands first.
			if (!msauna.getString("kemopetrol", "").equals("sauna")) {
				Intent intent = getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				startActivity(intent);
			}
			SharedPreferences.Editor setHotVrRock = msauna.edit();
			setHotVrRock.putString("kemopetrol", "sauna");
			setHotVrRock.commit();
		}

	}

}
