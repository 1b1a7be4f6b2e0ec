/*
 * Main is the single activity that builds every controller, passing each one this activity, and
 * the controllers reach one another through its public fields. onCreate always creates the user
 * store, language support and dialogs, but creates the other controllers and the push receivers
 * only when Google Play services is available. Taps are routed in onClick by view id, and the back
 * key is routed by the layout currently shown. Server calls run on worker threads and hand their
 * results back to the UI thread through mHandler.
 */
package com.syritro.cammeo.rs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.welnovo.my_services.MyServices_controller;
import com.welnovo.server.ServerCommunication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pushwoosh.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends ActionBarActivity implements View.OnClickListener {

	/**
	 * While this is false, DebugLog writes nothing at all.
	 */
	private static boolean DEBUG = false;
	public String TAG = "navigator.order.app";

	/**
	 * Worker threads post UI updates through this handler. It is created only when Play services
	 * is available, so it stays null otherwise.
	 */
	public Handler mHandler;
	/**
	 * This holds the application context rather than the activity. The push receiver uses it to
	 * build the notification.
	 */
	public Context context;
	// Controllers
	public ServerCommunication serverCommunication;
	public LayoutController layout_controller;
	public GoogleMapController gmapController;
	public GoogleGeocoder geoCoder;
	public PushWrapper pushWrapper;
	public LocalUser localUser;
	public MyServices_controller myServices;
	public LayoutLogin layoutLogin;
	public EditUser editUser;
	public ResetPassword passwordReset;
	public RegisterForm registerForm;
	public RegisterUserForm registerUserForm;
	public LanguageSupport language;
	public ActiveServiceController activeService;
	public Favorites favorites;
	public LocationManager locationManager;
	public DialogConfirmation confirmationDialog;
	public NotificationManager notificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localUser = new LocalUser(this); // load settings before others
		this.language = new LanguageSupport(this);
		this.setContentView(R.layout.activity_main);
		this.confirmationDialog = new DialogConfirmation(this);
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// When Play services is missing, an error dialog is shown with request code 1122. Every
		// field assigned in the else branch, such as mHandler, layout_controller and
		// serverCommunication, then stays null.
		if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
			// Google Play services are not available
			GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, Main.this, 1122).show();
		} else {
			this.context = getApplicationContext();
			this.mHandler = new Handler();
			this.pushWrapper = new PushWrapper(this);
			this.activeService = new ActiveServiceController(this);
			this.serverCommunication = new ServerCommunication(this);
			this.layout_controller = new LayoutController(this);
			this.gmapController = new GoogleMapController(this);
			this.geoCoder = new GoogleGeocoder(this);
			this.registerForm = new RegisterForm(this);
			this.layoutLogin = new LayoutLogin(this);
			this.registerUserForm = new RegisterUserForm(this);
			this.editUser = new EditUser(this);
			this.passwordReset = new ResetPassword(this);
			this.favorites = new Favorites(this);
			this.myServices = new MyServices_controller(this);

			// Receivers are registered only after context and confirmationDialog exist, because
			// the push callback uses both.
			this.registerReceivers();
			// Clears a push-event extra that the launching intent may carry.
			this.checkMessage(this.getIntent());
		}
		locationManager = null;
	}

	@Override
	protected void onDestroy() {
		// unregisterReceivers ignores failures, so this also works when the receivers were never
		// registered because Play services was missing.
		unregisterReceivers();
		super.onDestroy();
	}

	/**
	 * The alarm relaunches the current intent about 1000 ms from now. The process is then killed
	 * with exit code 2, so the app comes back as a fresh start.
	 */
	public void restartApplication() {
		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), 0);
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
		System.exit(2);
	}

	/**
	 * Returns true only when package "com.android.vending" exists and its label is not "Market". A
	 * missing package gives false.
	 */
	public static boolean isGooglePlayInstalled(Context pContext) {

		PackageManager pm = pContext.getPackageManager();
		boolean app_installed = false;
		try {
			PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			String label = (String) info.applicationInfo.loadLabel(pm);
			app_installed = label != null && !label.equals("Market");
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	private void playNotificationSound(Context c) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(c, notification);
		r.play();
	}

	/**
	 * Handles an incoming push. It shows the title from the JSON extra in a dialog, clears this
	 * app's notifications, posts a single notification with id 0 that reopens Main, and plays the
	 * notification sound. The notification text comes from the plain "title" extra, not from the
	 * JSON. Only JSONException is caught.
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {

		@Override
		protected void onMessageReceive(Intent intent) {
			try {
				JSONObject json = new JSONObject(intent.getExtras().getString("pw_data_json_string"));
				confirmationDialog.showPushMessage(json.getString("title"));

				notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
				// Because all earlier notifications are cancelled first, each push leaves just one
				// visible notification.
				notificationManager.cancelAll();

				Intent notificationIntent = new Intent(context, Main.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				Notification noti = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
						.setTicker(intent.getExtras().getString("title")).setWhen(System.currentTimeMillis())
						.setContentTitle(getString(R.string.app_name))
						.setContentText(intent.getExtras().getString("title"))
						.setContentIntent(contentIntent).setAutoCancel(true).build();
				notificationManager.notify(0, noti);
				playNotificationSound(context); // play ringtone
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Every registration broadcast is forwarded to checkMessage. That method ignores the
	 * broadcast's own contents apart from the null check.
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {

			Main.this.checkMessage(intent);
		}
	};

	public void registerReceivers() {
		// Push broadcasts are accepted only from senders holding the package's C2D_MESSAGE
		// permission. Both the action name and the permission name are built from
		// getPackageName().
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

		registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);

		registerReceiver(
				mBroadcastReceiver,
				new IntentFilter(getPackageName() + "." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	/**
	 * Each unregister has its own try block, so a failure on the first one, such as a receiver
	 * that was never registered, still lets the second run.
	 */
	public void unregisterReceivers() {
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
		}
	}

	/**
	 * The passed intent is only checked for null. The extras that get cleared belong to the
	 * activity's own getIntent().
	 */
	private void checkMessage(Intent intent) {
		if (null != intent) {
			resetIntentValues();
		}
	}

	/**
	 * At most one extra is removed per call, the first one found in this order. For example, an
	 * intent carrying both PUSH_RECEIVE_EVENT and REGISTER_EVENT loses only PUSH_RECEIVE_EVENT.
	 */
	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		// Stores the trimmed intent back so later getIntent() calls no longer see the removed
		// extra.
		setIntent(mainAppIntent);
	}

	/**
	 * Output has the form "prefix: text" under TAG. It goes through Log.e when error is true and
	 * through Log.i otherwise.
	 */
	public void DebugLog(String prefix, String text, boolean error) {
		if (DEBUG) {
			if (error) {
				Log.e(TAG, prefix + ": " + text);
			} else {
				Log.i(TAG, prefix + ": " + text);
			}
		}
	}

	/**
	 * super.onBackPressed is never called, so back never closes the activity directly. The login,
	 * order map and assignment screens ask for exit confirmation, and unlisted layouts ignore the
	 * key.
	 */
	@Override
	public void onBackPressed() {
		switch (this.layout_controller.selected_layout) {
		case R.id.layout_register_user:
			this.layout_controller.viewLogIn();
			break;
		case R.id.layout_reset_password:
			this.layout_controller.viewLogIn();
			break;
		case R.id.layout_login:
			this.confirmationDialog.displayExitApp();
			break;
		case R.id.layout_myServices:
			this.layout_controller.viewRegisterServiceMap();
			break;
		case R.id.layout_favorites:
			this.layout_controller.viewRegisterServiceMap();
			break;
		case R.id.layout_map_order:
			this.confirmationDialog.displayExitApp();
			break;
		case R.id.layout_order_form:
			this.layout_controller.viewRegisterServiceMap();
			break;
		case R.id.layout_edit_user:
			this.layout_controller.viewRegisterServiceMap();
			break;
		case R.id.layout_service_is_being_assigned:
			this.confirmationDialog.displayExitApp();
			break;
		
		}
	}

	/**
	 * Uses the splash view's window token. Any exception, such as that view being absent, is
	 * swallowed.
	 */
	public void hideKeyboard() {
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.layout_splash).getWindowToken(), 0);
		} catch (Exception ex)
		{
			
		}
	}

	/**
	 * Looks up the dispatch server for the map's current coordinates on a worker thread. The
	 * response is then handled on the UI thread. If the request or the JSON parsing throws on the
	 * worker thread, nothing is posted and the address field stays disabled.
	 */
	public void fetchCompany() {

		Thread tRun = new Thread(new Runnable() {
			public void run() {
				try {
					final JSONObject jsonCompany = new JSONObject(serverCommunication.getServerByGeo(gmapController.lat, gmapController.lng));

					mHandler.post(new Runnable() {
						public void run() {
							try {
								// This undoes the disable done when the order button is tapped. It
								// runs whatever the response turns out to be.
								registerForm.autoComplete.setEnabled(true);
								if (jsonCompany.getString("response").equals("connectionError")) {
									confirmationDialog.displayOneButtonDialog(getString(R.string.no_internet_connection_find_service),
											getString(R.string.no_internet_connection_title), new Runnable() {
												public void run() {
													// Each retry starts a whole new lookup thread.
													fetchCompany();
												}
											});
								} else if (jsonCompany.getString("response").equals("ok")) {
									// Only an "ok" response changes the connection settings. Any
									// response value other than the three handled here leaves them
									// unchanged.
									serverCommunication.navigator_group_id = jsonCompany.getString("group_id");
									serverCommunication.navigator_IP = jsonCompany.getString("server_ip");
									serverCommunication.navigator_port = jsonCompany.getString("server_port");
									serverCommunication.fix_dispatch_queue = jsonCompany.getString("fix_dispatch_queue");
									serverCommunication.destination_required = jsonCompany.getString("destination_required");
								} else if (jsonCompany.getString("response").equals("notFound")) {
									confirmationDialog.displayOneButtonDialog(getString(R.string.cannot_find_city_no_service_message),
											getString(R.string.cannot_find_city_no_service_title), new Runnable() {
												public void run() {
													// With no service for this city, closing the dialog
													// returns the user to the order map.
													layout_controller.viewRegisterServiceMap();
												}
											});
								}
							} catch (Exception ex) {
								DebugLog("Reg1", ex.toString(), true);
							}
						}
					});
				} catch (Exception ex) {
				}
			}
		});

		tRun.start();
	}
	
	/**
	 * Inflates the custom toast layout and shows it across the full width at the bottom, 180
	 * pixels up, for the long duration.
	 */
	public void showToast(String message) {
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 180);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@Override
	public void onClick(View v) {
		// Ids that are not listed here are ignored.
		switch (v.getId()) {
		case R.id.lay_register_user_btn_register_user:
			this.registerUserForm.registerUser();

			break;
		case R.id.lay_reset_btn_reset_pwd:
			this.passwordReset.resetPassword();

			break;
		case R.id.lay_reset_btn_reset_back:
			this.layout_controller.viewLogIn();

			break;
		case R.id.lay_login_link_lost_password:
			this.layout_controller.viewResetPassword();

			break;
		case R.id.lay_login_btn_login:
			this.layoutLogin.logInUser();

			break;
		case R.id.lay_login_btn_register:
			this.layout_controller.viewRegisterUser();

			break;
		case R.id.gps_edit_user:
			this.layout_controller.viewEditUser();

			break;
		case R.id.lay_order_map_btn_favorites:
			this.layout_controller.viewFavorites();

			break;
		case R.id.lay_order_map_btn_my_services:
			myServices.showMyServices();

			break;
		case R.id.lay_order_map_btn_order:
			// Within this class the address field is enabled again only in fetchCompany's UI
			// callback.
			this.registerForm.autoComplete.setEnabled(false);
			this.registerForm.setupForm();
			this.layout_controller.viewRegisterServiceForm(true, false);

			break;
		case R.id.lay_order_form_btn_add_fav:
			// The star stays disabled until the server replies, so repeated taps do not send
			// overlapping requests. If the worker thread throws before posting, the star stays
			// disabled.
			Main.this.favorites.btnFavoriteStar.setEnabled(false);
			// An id of "0" means the current order is not a favorite, so the tap inserts one. Any
			// other id is deleted instead.
			if (this.favorites.selected_favorite_id.equals("0")) {

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							final JSONObject jsonFav = new JSONObject(serverCommunication.insertFavorite());

							mHandler.post(new Runnable() {
								public void run() {
									try {
										Main.this.favorites.btnFavoriteStar.setEnabled(true);
										if (jsonFav.getString("response").equals("connectionError")) {
											confirmationDialog.displayNoInternetConnectionTryAgain();
										} else if (jsonFav.getString("response").equals("ok")) {
											showToast(getString(R.string.favorite_added));
											// Keeps the new server id so that the next tap deletes
											// this favorite.
											favorites.selected_favorite_id = jsonFav.getString("id");
											favorites.setFavoriteButtonState(true);
										}
									} catch (Exception ex) {
										DebugLog("favAdd2",ex.toString(),true);
									}
								}
							});
						} catch (Exception ex) {
							DebugLog("favAdd1",ex.toString(),true);
						}
					}
				});

				t.start();
			} else {
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							final JSONObject jsonRemoveFav = new JSONObject(serverCommunication.deleteFavorite(favorites.selected_favorite_id));

							mHandler.post(new Runnable() {
								public void run() {
									try {
										Main.this.favorites.btnFavoriteStar.setEnabled(true);
										if (jsonRemoveFav.getString("response").equals("connectionError")) {
											confirmationDialog.displayNoInternetConnectionTryAgain();
										} else if (jsonRemoveFav.getString("response").equals("ok")) {
											showToast(getString(R.string.favorite_removed));
											favorites.setFavoriteButtonState(false);
										}
									} catch (Exception ex) {
										DebugLog("favRem2",ex.toString(),true);
									}
								}
							});
						} catch (Exception ex) {
							DebugLog("favRem1",ex.toString(),true);
						}
					}
				});

				t.start();
			}

			break;
		case R.id.lay_order_form_btn_register:
			this.registerForm.registerService();

			break;
		case R.id.lay_edit_user_btn_save:
			this.editUser.updateUser();

			break;
		case R.id.lay_edit_user_btn_logout:
			// The stored profile and push tag are cleared before the login screen is shown.
			this.localUser.saveLogOutUser();
			this.layout_controller.viewLogIn();

			break;
		case R.id.lay_service_assigned_btn_cancel_service:
			this.activeService.CancelServiceDialog();

			break;
		}
	}

}
