/*
 * Builds and shows the app's modal dialogs over the Main activity. Every dialog except the push
 * message uses one confirm layout with a title, a message and up to two buttons. These dialogs
 * share one field, and each method checks it first, so a call made while one is still showing is
 * dropped instead of stacking a second dialog. Button handlers close the dialog and clear the
 * field, run a caller's Runnable, end the process or open system settings. The push message has
 * its own field, so it can appear alongside the shared dialog.
 */
package com.syritro.cammeo.rs;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class DialogConfirmation {

	/**
	 * Shared by every method except showPushMessage. A new dialog is built only when this is null
	 * or no longer showing, and the close handlers set it back to null.
	 */
	Dialog dialog;
	Main main;

	public DialogConfirmation(Main main) {

		this.main = main;

	}

	/**
	 * Reuses the generic confirm dialog. Confirming ends the whole process, so the cancel and
	 * reset that follow the runnable in displayConfirmDialog are never reached on this path.
	 */
	public void displayExitApp() {
		
		displayConfirmDialog(main.getString(R.string.exit_app_title),
				main.getString(R.string.exit_app_message), new Runnable() {

					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
	}
	
	/**
	 * Kept apart from the shared dialog, so a push message neither blocks nor is blocked by the
	 * other dialogs.
	 */
	Dialog dialogPushMessage;
	
	public void showPushMessage(String message) {
		
		// While a push message is on screen, a new one is dropped rather than replacing it, so its
		// text never appears.
		if (dialogPushMessage == null || !dialogPushMessage.isShowing()) {

			dialogPushMessage = new Dialog(main,
					android.R.style.Theme_Translucent_NoTitleBar);

			// Show over the lock screen and wake the device
			dialogPushMessage.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Android requires window features to be requested before content is set, so this call
			// must stay ahead of setContentView.
			dialogPushMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogPushMessage.setContentView(R.layout.layout_push_message);
			dialogPushMessage.show();
			// Set after show, so only the button can close the message; the back key can't.
			dialogPushMessage.setCancelable(false);

			final Button btnPushOK = (Button) dialogPushMessage
					.findViewById(R.id.layPushOK);

			TextView tvPushMsg = (TextView) dialogPushMessage
					.findViewById(R.id.layPushMsg);

			tvPushMsg.setText(message);

			btnPushOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialogPushMessage.cancel();
					// Closing the message also removes every notification the app has posted
					// through main's notification manager.
					main.notificationManager.cancelAll();
					
				}
			});

		}
	
	}

	/**
	 * Both buttons keep the text the layout gives them. The confirm button ends the process and
	 * the other one only closes the dialog.
	 */
	public void displayImeiBlocked() {
		if (dialog == null || !dialog.isShowing()) {

			dialog = new Dialog(main);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_confirm_dialog);
			// The shared-field dialogs are not cancelable, so the back key can't dismiss them and
			// one of the wired buttons has to.
			dialog.setCancelable(false);
			dialog.show();

			final Button btnOK = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_yes);

			final Button btnCancel = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_cancel);

			TextView tvTitle = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_title);

			tvTitle.setText(main.getString(R.string.imei_blacklisted));

			TextView tvMessage = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_message);

			tvMessage.setText(main
					.getString(R.string.imei_blacklisted_message));

			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}

			});

			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					dialog = null;
				}

			});

		}

	}

	public void displayOneButtonDialog(String message, String title,
			final Runnable run) {
		// The runnable may be null. When given, it runs before the dialog is cancelled, while the
		// shared field still reports a showing dialog. Any dialog the runnable requests through
		// this class is therefore skipped by the guard.
		if (dialog == null || !dialog.isShowing()) {

			dialog = new Dialog(main);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_confirm_dialog);
			dialog.setCancelable(false);
			dialog.show();

			final Button btnOK = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_yes);

			btnOK.setText(main.getString(R.string.ok));

			Button btnCancel = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_cancel);

			// GONE rather than INVISIBLE, so the hidden button takes no space and OK stands alone.
			btnCancel.setVisibility(View.GONE);

			TextView tvTitle = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_title);

			tvTitle.setText(title);

			TextView tvMessage = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_message);

			tvMessage.setText(message);

			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (run != null) {
						run.run();
					}
					dialog.cancel();
					dialog = null;

				}
			});

		}
	}

	/**
	 * Shows the same text as displayNoInternetConnection, but OK only closes the dialog, so the
	 * user can retry instead of the process ending.
	 */
	public void displayNoInternetConnectionTryAgain() {
		if (dialog == null || !dialog.isShowing()) {

			dialog = new Dialog(main);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_confirm_dialog);
			dialog.setCancelable(false);
			dialog.show();

			final Button btnOK = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_yes);

			final Button btnCancel = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_cancel);

			TextView tvTitle = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_title);

			tvTitle.setText(main
					.getString(R.string.no_internet_connection_title));

			TextView tvMessage = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_message);

			tvMessage.setText(main
					.getString(R.string.no_internet_connection_message));

			btnCancel.setVisibility(View.GONE);
			btnOK.setText(main.getString(R.string.ok));
			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					dialog = null;
				}

			});

		}

	}

	/**
	 * Unlike the other one-button dialogs, this one leaves the OK label as the layout sets it.
	 */
	public void displayUserBlackListed() {
		if (dialog == null || !dialog.isShowing()) {

			dialog = new Dialog(main);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_confirm_dialog);
			dialog.setCancelable(false);
			dialog.show();

			final Button btnOK = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_yes);

			final Button btnCancel = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_cancel);

			TextView tvTitle = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_title);

			tvTitle.setText(main.getString(R.string.user_blacklisted_title));

			TextView tvMessage = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_message);

			tvMessage.setText(main
					.getString(R.string.user_blacklisted_message));

			btnCancel.setVisibility(View.GONE);
			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					dialog = null;
				}

			});

		}

	}

	public void displayNoInternetConnection() {
		if (dialog == null || !dialog.isShowing()) {

			dialog = new Dialog(main);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_confirm_dialog);
			dialog.setCancelable(false);
			dialog.show();

			final Button btnOK = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_yes);

			final Button btnCancel = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_cancel);

			TextView tvTitle = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_title);

			tvTitle.setText(main
					.getString(R.string.no_internet_connection_title));

			TextView tvMessage = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_message);

			tvMessage.setText(main
					.getString(R.string.no_internet_connection_message));

			btnCancel.setVisibility(View.GONE);
			btnOK.setText(main.getString(R.string.ok));
			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The only button on this dialog ends the process.
					android.os.Process.killProcess(android.os.Process.myPid());
				}

			});

		}

	}

	public void displayNoGPS() {
		if (dialog == null || !dialog.isShowing()) {

			dialog = new Dialog(main);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_confirm_dialog);
			dialog.setCancelable(false);
			dialog.show();

			final Button btnOK = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_yes);

			final Button btnCancel = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_cancel);

			TextView tvTitle = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_title);

			tvTitle.setText(main.getString(R.string.gps_off_title));

			TextView tvMessage = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_message);

			tvMessage.setText(main.getString(R.string.gps_off_message));
			btnCancel.setVisibility(View.GONE);
			btnOK.setText(main.getString(R.string.ok));
			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Clears main.locationManager, sends the user to the system location settings
					// and then finishes the activity. The shared dialog field is not reset on this
					// path.
					main.locationManager = null;
					main.startActivity(myIntent);
					main.finish();

				}

			});

		}

	}

	public void displayConfirmDialog(String title, String message,
			final Runnable okRunnable) {
		if (dialog == null || !dialog.isShowing()) {

			dialog = new Dialog(main);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_confirm_dialog);
			dialog.setCancelable(false);
			dialog.show();

			final Button btnOK = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_yes);

			final Button btnCancel = (Button) dialog
					.findViewById(R.id.nav_btn_confirm_cancel);

			TextView tvTitle = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_title);

			tvTitle.setText(title);

			TextView tvMessage = (TextView) dialog
					.findViewById(R.id.nav_confirm_dialog_message);

			tvMessage.setText(message);

			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// okRunnable is called without a null check, so every caller must pass one. It
					// runs before the dialog is cancelled.
					okRunnable.run();
					dialog.cancel();
					dialog = null;
				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					dialog = null;
				}
			});

		}

	}

}
