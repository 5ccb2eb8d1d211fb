/*
 * Robolectric tests drive PermissionActivity through its lifecycle and through direct
 * onRequestPermissionsResult calls to check how it handles the write-external-storage permission.
 * When the permission is granted, or the API level is below 23, the activity finishes with
 * RESULT_OK. Otherwise it shows a non-cancelable dialog that leads to a request, a retry or the
 * app-details settings screen, and closing that dialog finishes with RESULT_CANCELED. Every test
 * calls setup first, and the helpers then read and drive the one activity held by the controller.
 */
package com.lannozo;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
	/**
	 * Passed back as the permissions argument of each simulated result, matching the single
	 * permission that assertRequested expects.
	 */
	private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE};
	/**
	 * assertFinished checks that the result intent is this very object, so the activity must
	 * return the intent it was started with.
	 */
	private final Intent start = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class);
	private final ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, start);

	/** The latest dialog, checked to be showing, not cancelable, with the title and the given message. */
	private AlertDialog dialog(int message) {
		// Only the most recently created dialog is returned, so after a denial this is the new
		// dialog and not the first one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Activity activity = controller.get();
		assertTrue(dialog.isShowing());
		// Because the dialog is not cancelable, back or an outside touch cannot dismiss it, and
		// the user must pick a button.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(activity.getString(R.string.premissions_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Clicks a dialog button, checked to read the given text, and runs what it posted. */
	private void click(AlertDialog dialog, int which, int text) {
		assertEquals(controller.get().getString(text), dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		// Idling runs work that the click posted to the main looper, such as a request or a
		// finish, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertRequested() {
		// Only the last request is recorded, and the value is null if no request was made.
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// This is the same request code that answer passes back.
		assertEquals(1, request.requestCode);
	}

	private void assertFinished(int resultCode) {
		assertTrue(controller.get().isFinishing());
		assertEquals(resultCode, shadowOf(controller.get()).getResultCode());
		assertSame(start, shadowOf(controller.get()).getResultIntent());
	}

	/**
	 * With no arguments this passes an empty array, which is how an interrupted request arrives.
	 */
	private void answer(int... grantResults) {
		controller.get().onRequestPermissionsResult(1, PERMISSIONS, grantResults);
	}

	@Test
	public void withoutPermissionTheDialogRequestsIt() {
		controller.setup();
		// No grant was set up, so the first check finds the permission missing.
		AlertDialog dialog = dialog(R.string.premissions_text_2);
		// the first onResume shows no second dialog
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		click(dialog, AlertDialog.BUTTON_POSITIVE, R.string.premissions_ok_btn);
		assertRequested();
	}

	@Test
	public void withPermissionItFinishesOk() {
		// The grant happens before setup, so the first check already sees it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		controller.setup();
		assertFinished(Activity.RESULT_OK);
	}

	@Test
	public void belowMarshmallowItFinishesOk() {
		// permissions are granted at install there
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		// SDK_INT is lowered before setup, so the activity reads the old version when it checks.
		controller.setup();
		assertFinished(Activity.RESULT_OK);
	}

	@Test
	public void grantFinishesOk() {
		controller.setup();
		answer(PackageManager.PERMISSION_GRANTED);
		assertFinished(Activity.RESULT_OK);
	}

	@Test
	public void denialWithRationaleOffersRetryAndClose() {
		controller.setup();
		// The rationale flag is set after the first dialog and before the denial, so the retry
		// button appears instead of settings.
		shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		answer(PackageManager.PERMISSION_DENIED);
		click(dialog(R.string.premissions_text_1), AlertDialog.BUTTON_POSITIVE, R.string.premissions_retry_btn);
		assertRequested();
		// The rationale flag is still true, so a second denial brings back the same dialog, and
		// this time it is closed.
		answer(PackageManager.PERMISSION_DENIED);
		click(dialog(R.string.premissions_text_1), AlertDialog.BUTTON_NEGATIVE, R.string.premissions_close_btn);
		assertFinished(Activity.RESULT_CANCELED);
	}

	@Test
	public void finalDenialOrInterruptedRequestOffersSettingsAndClose() {
		controller.setup();
		// An empty result takes the same path as a denial without a rationale, which is the
		// settings button.
		answer();
		click(dialog(R.string.premissions_text_1), AlertDialog.BUTTON_POSITIVE, R.string.premissions_settings_btn);
		assertTrue(PermissionActivity.wasInSet);
		Intent settings = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The data URI is "package:" followed by the application's package name.
		assertEquals("package:com.lannozo", settings.getDataString());
		answer(PackageManager.PERMISSION_DENIED);
		click(dialog(R.string.premissions_text_1), AlertDialog.BUTTON_NEGATIVE, R.string.premissions_close_btn);
		assertFinished(Activity.RESULT_CANCELED);
	}

	@Test
	public void returnFromSettingsChecksAgain() {
		controller.setup();
		answer(PackageManager.PERMISSION_DENIED);
		click(dialog(R.string.premissions_text_1), AlertDialog.BUTTON_POSITIVE, R.string.premissions_settings_btn);
		// The settings path opens the settings screen and makes no permission request.
		assertNull(shadowOf(controller.get()).getLastRequestedPermission());
		// Pausing and then resuming stands for the return from settings, which clears the flag and
		// checks the permission again.
		controller.pause().resume();
		assertFalse(PermissionActivity.wasInSet);
		click(dialog(R.string.premissions_text_2), AlertDialog.BUTTON_POSITIVE, R.string.premissions_ok_btn);
		assertRequested();

		answer(PackageManager.PERMISSION_DENIED);
		click(dialog(R.string.premissions_text_1), AlertDialog.BUTTON_POSITIVE, R.string.premissions_settings_btn);
		// Granting while away means the next resume finishes with RESULT_OK and shows no dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		controller.pause().resume();
		assertFinished(Activity.RESULT_OK);
	}
}
