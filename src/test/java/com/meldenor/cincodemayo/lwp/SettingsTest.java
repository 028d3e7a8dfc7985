/*
 * Checks the Settings screen against the billing stub and the shared "settings" file that the
 * wallpaper reads. A bought item shows up as "kemopetrol" set to "sauna", which selects the pro
 * screen and turns the running wallpaper pro. Each test first resets the stub's static store and
 * observers, then drives the activity through Robolectric and, where needed, calls its callbacks
 * directly.
 */
package com.meldenor.cincodemayo.lwp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.Set;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.helper.AbstractBillingObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The stub answers a purchase of this id with success only when a test lists it as sold.
	 */
	static final String PRO = "com.meldenor.cincodemayo.lwp.pro";

	@Before
	public void unpaidStoreWithoutBilling() {
		BillingController.setStore(false);
		// The observer set is private and static, so it is cleared by reflection to keep observers
		// of earlier activities from receiving answers.
		ReflectionHelpers.<Set<?>>getStaticField(BillingController.class, "observers").clear();
	}

	static String kemopetrol() {
		// An empty string means no purchase has been written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getString("kemopetrol", "");
	}

	static void clickGoPro(Settings settings) {
		Preference goPro = settings.findPreference("goPro");
		// The click listener is called directly instead of clicking through the list UI.
		goPro.getOnPreferenceClickListener().onPreferenceClick(goPro);
	}

	@Test
	public void freeScreenWritesTheSettingsTheWallpaperReads() {
		// A running engine first, so the setting written by the screen can be seen reaching the
		// wallpaper.
		BokehRainbowWallpaperTest wallpaper = new BokehRainbowWallpaperTest();
		wallpaper.start();
		Settings settings = Robolectric.setupActivity(Settings.class);
		assertNotNull(settings.findPreference("mTap"));
		assertNotNull(settings.findPreference("freeimageList"));
		assertSame(settings, settings.findPreference("goPro").getOnPreferenceClickListener());
		assertNull(settings.findPreference("imageList"));

		((ListPreference) settings.findPreference("backList")).setValue("3");
		assertEquals(BokehRainbowWallpaperTest.colour("back3"), BokehRainbowWallpaperTest.centre(wallpaper.service.theBack));
	}

	@Test
	public void recordedPurchaseShowsTheProScreen() {
		// The stored value alone selects the pro screen, with no billing answer needed.
		BokehRainbowWallpaperTest.settings().putString("kemopetrol", "sauna").commit();
		Settings settings = Robolectric.setupActivity(Settings.class);
		assertNotNull(settings.findPreference("mMove"));
		assertNotNull(settings.findPreference("nmoRda"));
		assertNotNull(settings.findPreference("imageList"));
		assertNull(settings.findPreference("goPro"));
	}

	@Test
	public void billingNotSupportedShowsTheDialog() {
		// The store is unsupported after the reset, so creating the screen is expected to show the
		// dialog.
		Settings settings = Robolectric.setupActivity(Settings.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(settings.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
		assertEquals(settings.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage());
	}

	@Test
	public void supportedBillingRestoresTransactionsOnce() {
		BillingController.setStore(true);
		Settings settings = Robolectric.setupActivity(Settings.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ReflectionHelpers.<AbstractBillingObserver>getField(settings, "mBillingObserver").isTransactionsRestored());

		// A second check with the item now sold writes nothing, so transactions are restored only
		// once.
		BillingController.setStore(true, PRO);
		settings.onBillingChecked(true);
		assertEquals("", kemopetrol());
	}

	@Test
	public void goProUnpaidChangesNothing() {
		// A supported store with nothing sold answers the purchase as cancelled, and nothing
		// changes.
		BillingController.setStore(true);
		Settings settings = Robolectric.setupActivity(Settings.class);
		clickGoPro(settings);
		assertEquals("", kemopetrol());
		assertFalse(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void goProBoughtRestartsAsProAndTurnsTheWallpaperPro() {
		BokehRainbowWallpaperTest wallpaper = new BokehRainbowWallpaperTest();
		wallpaper.start();
		BillingController.setStore(true);
		Settings settings = Robolectric.setupActivity(Settings.class);
		// The item is sold only after the screen exists, so the click's purchase succeeds and
		// reports the item purchased.
		BillingController.setStore(true, PRO);
		clickGoPro(settings);

		assertEquals("sauna", kemopetrol());
		assertTrue(wallpaper.service.mPro);
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.class.getName(), restart.getComponent().getClassName());
		// The restart intent is built into a new activity, which should show the pro screen.
		Settings pro = Robolectric.buildActivity(Settings.class, restart).setup().get();
		assertNotNull(pro.findPreference("imageList"));
		assertNull(pro.findPreference("goPro"));
	}

	@Test
	public void leavingStopsBillingAnswers() {
		BillingController.setStore(true);
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		// Destroying the screen should unregister its observer, so later restored purchases write
		// nothing.
		controller.pause().stop().destroy();
		BillingController.setStore(true, PRO);
		BillingController.restoreTransactions(RuntimeEnvironment.getApplication());
		assertEquals("", kemopetrol());
	}
}
