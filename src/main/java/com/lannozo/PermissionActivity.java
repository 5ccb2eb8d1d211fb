/*
 * Obtains the WRITE_EXTERNAL_STORAGE runtime permission and reports the outcome to the calling
 * activity through its result. The result is RESULT_OK once the permission is held and
 * RESULT_CANCELED when the user closes a denial dialog. onCreate checks the permission and, if it
 * is missing, shows a dialog whose button calls requestPermissions. onRequestPermissionsResult
 * then finishes, offers a retry, or offers the app's details settings screen. The static wasInSet
 * flag marks a trip to settings, so onResume rechecks the permission only on return from there.
 */
package com.lannozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class PermissionActivity extends Activity {
	// set when the user was sent to the app details settings screen
	public static boolean wasInSet = false;

	@Override
	public void onResume() {
		super.onResume();

		// Gating on the flag stops the first onResume after onCreate from showing a second dialog
		// on top of the one onCreate already opened.
		if(wasInSet)
		{
			// The flag is cleared before the check, so later resumes, such as after this dialog
			// closes, do not repeat it.
			wasInSet = false;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The user may have granted the permission in settings; in that case the activity
				// returns OK without prompting again.
				if (checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					// passed permission (WRITE_EXTERNAL_STORAGE)
					Intent returnIntent = getIntent();
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				} else {
					// The permission is still denied after settings, so the activity shows the
					// same prompt as onCreate, and its button asks again.
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
					alert_builder.setCancelable(false);
					alert_builder.setMessage(getString(R.string.premissions_text_2)).setTitle(getString(R.string.premissions_title));

					alert_builder.setPositiveButton(getString(R.string.premissions_ok_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										1);
							}
						}
					});

					AlertDialog alert = alert_builder.create();
					alert.show();
				}
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The field is static and may still hold true from an earlier instance, which would make
		// onResume recheck right after creation.
		wasInSet = false;

		// Below Android M permissions are granted at install, so the activity finishes with
		// RESULT_OK at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				// passed permission (WRITE_EXTERNAL_STORAGE)
				Intent returnIntent = getIntent();
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			} else {
				AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
				// The dialog is not cancelable, so it can only be left through its button, which
				// starts the system request.
				alert_builder.setCancelable(false);
				alert_builder.setMessage(getString(R.string.premissions_text_2)).setTitle(getString(R.string.premissions_title));

				alert_builder.setPositiveButton(getString(R.string.premissions_ok_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							// Request code 1 is never compared in onRequestPermissionsResult,
							// which looks only at the first grant result.
							requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									1);
						}
					}
				});

				AlertDialog alert = alert_builder.create();
				alert.show();
			}
		} else {
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as from an interrupted request, is treated as a denial, and
		// the length check guards the [0] access.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// passed permission (WRITE_EXTERNAL_STORAGE)
			Intent returnIntent = getIntent();
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else {
			// dont passed permission (WRITE_EXTERNAL_STORAGE)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// After a denial, true means the system prompt can still appear, so a retry is
				// offered. False means further requests will not show it, so the user is sent to
				// settings instead.
				if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
					alert_builder.setCancelable(false);
					alert_builder.setMessage(getString(R.string.premissions_text_1)).setTitle(getString(R.string.premissions_title));

					alert_builder.setPositiveButton(getString(R.string.premissions_retry_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										1);
							}
						}
					});

					// Closing ends the flow with RESULT_CANCELED and the launching intent.
					alert_builder.setNegativeButton(getString(R.string.premissions_close_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent returnIntent = getIntent();
							setResult(Activity.RESULT_CANCELED, returnIntent);
							finish();
						}
					});

					AlertDialog alert = alert_builder.create();
					alert.show();
				} else {
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
					alert_builder.setCancelable(false);
					alert_builder.setMessage(getString(R.string.premissions_text_1)).setTitle(getString(R.string.premissions_title));

					alert_builder.setPositiveButton(getString(R.string.premissions_settings_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// A package-scheme URI with this app's name opens its own details
							// page.
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							// The flag is set before leaving so that the return is detected in
							// onResume, which rechecks the permission there rather than in a
							// result callback.
							wasInSet = true;
							intent.setData(uri);
							startActivityForResult(intent, 1);
						}
					});

					alert_builder.setNegativeButton(getString(R.string.premissions_close_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent returnIntent = getIntent();
							setResult(Activity.RESULT_CANCELED, returnIntent);
							finish();
						}
					});

					AlertDialog alert = alert_builder.create();
					alert.show();
				}
			}
		}
	}
}
