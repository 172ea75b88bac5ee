/*
 * Builds the warning dialogs shown after failed requests and maps the app's internal error codes
 * to message strings. showErrorDialog prefers a message from the server and falls back to
 * getErrorMessageRes. Some codes also attach actions to the buttons: closing the screen, going to
 * login, or opening the store listing. The dialogs are created but not shown, so callers must call
 * show, and a null result must be handled.
 */
package com.soltelio.artplacemuseum.cc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_login;

public class DialogHelper {
	public static AlertDialog showErrorDialog(final Activity activity, final int errorCode, String serverMessage) {
		String message = serverMessage;
		if (message == null) {
			message = activity.getString(getErrorMessageRes(errorCode));
		}

		AlertDialog errorDialog = null;
		// Code 200 produces no dialog, and null is returned.
		if (errorCode!=200){
		AlertDialog.Builder builder = new AlertDialog.Builder( activity);
		builder.setTitle(R.string.warning);
		builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (errorCode == -1082){
					activity.finish();
				}

				if (errorCode == 57){
					activity.finish();
				}
				// The login screen is started without finishing the current activity.
				if (errorCode == 55){ // session no longer valid, back to login
					Intent mIntent = new Intent(activity, Act_login.class);
					activity.startActivity(mIntent);

				}
				dialog.dismiss();
			}
		});

			if (errorCode == 57){
				builder.setNegativeButton(R.string.go_play_store, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The market: URI opens the store app for this package; if no app
							// handles it, the web listing is opened instead. Either way the
							// activity is then finished.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+activity.getPackageName())));
						} catch (ActivityNotFoundException anfe) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+activity.getPackageName())));
						}
						activity.finish();
					}

				});
			}
		errorDialog = builder.create();
	}

		return errorDialog;
	}

	public static AlertDialog showGenericErrorDialog(Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder( activity);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.error).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();

			}

		} );

		return  builder.create();
	}

	/**
	 * Negative codes are the app's own request and update failures, and 55 means the session needs
	 * a new login. Any other code, including 57, gets the generic error string.
	 */
	public static int getErrorMessageRes(int errorCode) {
		switch (errorCode) {
			case -1080:
				return R.string.update_error_home;
			case -1082:
				return R.string.update_error_museum;
			case -1081:
				return R.string.update_error_museums;
			case -1083:
				return R.string.update_error_profile;
			case ApiClient.TIMEOUT:
				return R.string.timeout_error_cool;
			case ApiClient.IO_ERROR:
				return R.string.io_error;
			case -1003:
				return R.string.internal_error;
			case -1004:
				return R.string.no_internet_error;
			case 55:
				return R.string.need_to_login_again;
			default:
				return R.string.error;
		}
	}
}
