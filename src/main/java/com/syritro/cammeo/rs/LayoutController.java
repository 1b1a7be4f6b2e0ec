/*
 * Switches which screen of the activity is visible: each view method shows one layout, hides all
 * the others and mostly records that layout's id in selected_layout. The constructor creates the
 * MapController, checks GPS and opens the splash screen; with GPS on, a background thread waits,
 * asks the server for the user's last service and moves on through the UI thread. Some screens
 * also start work: the map screen turns on order mode and a street lookup, the order form can
 * fetch company data, and favorites and user editing load their data.
 */
package com.syritro.cammeo.rs;

import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutController {

	Main main;
	
	/**
	 * The geocoder and map callbacks reach this object through
	 * main.layout_controller.mapController, so it must exist before order mode is checked there.
	 */
	MapController mapController;
	
	// layout controller

	ScrollView layout_register_user;
	LinearLayout layout_reset_password;
	ScrollView layout_login;
	RelativeLayout layout_map;
	RelativeLayout layout_lvMyServices;
	ScrollView layout_order_form;
	ScrollView layout_edit_user;
	RelativeLayout layout_splash;
	RelativeLayout layout_favorites;
	LinearLayout layout_service_is_being_assigned;
	/**
	 * Holds the layout id of the screen on show; viewSplashScreen leaves it unchanged, and
	 * viewLogIn sets it only in its login branch.
	 */
	int selected_layout = R.id.layout_splash;
	/**
	 * Read once in the constructor and not refreshed here, so turning GPS on later does not
	 * restart the splash thread.
	 */
	boolean GPS_STATUS = false;
	
	public LayoutController(Main referencedActivity) {
		
		this.main = referencedActivity;
		
		this.mapController = new MapController(referencedActivity);
		
		layout_register_user = (ScrollView) referencedActivity.findViewById(R.id.layout_register_user);
		layout_reset_password = (LinearLayout) referencedActivity.findViewById(R.id.layout_reset_password);
		layout_login = (ScrollView) referencedActivity.findViewById(R.id.layout_login);
		layout_map = (RelativeLayout) referencedActivity.findViewById(R.id.layout_map_order);
		layout_order_form = (ScrollView) referencedActivity.findViewById(R.id.layout_order_form);
		layout_edit_user = (ScrollView) referencedActivity.findViewById(R.id.layout_edit_user);
		layout_splash = (RelativeLayout) referencedActivity.findViewById(R.id.layout_splash);
		layout_service_is_being_assigned = (LinearLayout) referencedActivity.findViewById(R.id.layout_service_is_being_assigned);
		layout_favorites = (RelativeLayout) referencedActivity.findViewById(R.id.layout_favorites);
		layout_lvMyServices = (RelativeLayout) referencedActivity.findViewById(R.id.layout_myServices);
		
		// main.locationManager must already be set when this object is built.
		GPS_STATUS = main.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Without GPS only the dialog appears; viewSplashScreen then starts no thread, so this
		// code leaves the splash screen showing.
		if (!GPS_STATUS) {
			main.confirmationDialog.displayNoGPS();
		}
		viewSplashScreen();
		
		
	}
	
	
	public void viewSplashScreen() {
		main.hideKeyboard();
		layout_splash.setVisibility(View.VISIBLE);
		layout_register_user.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.GONE);
		layout_edit_user.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		
		// The wait and the server call block, so they run off the UI thread, and every view change
		// is posted back through main.mHandler.
		if (GPS_STATUS) {
			
				Thread splashThread = new Thread(new Runnable() {
					
					public void run() {
						// leave the splash screen after a short delay
						
						try {
							
							// A user id of "-1" means nobody is logged in; such users go straight
							// to the login screen after the same 3000 ms wait.
							if (!main.localUser.getUserID().equals("-1")) {
								
									// Logged-in users wait 3000 ms plus the time of the server
									// request before anything changes.
									Thread.sleep(3000);
									// If the reply is not valid JSON, the outer catch logs it
									// under "Fact2" and the splash screen stays.
									final JSONObject jsonLastService = new JSONObject(main.serverCommunication.GetLastServiceRegistration());
									main.mHandler.post(new Runnable() {
										public void run() {
											try {
												
												// On "connectionError" the no-internet dialog
												// appears and the splash screen stays visible.
												if (jsonLastService.getString("response").equals("connectionError")) {
													main.confirmationDialog.displayNoInternetConnection();
												} else if (jsonLastService.getString("response").equals("ok")) {
													
													// Runs before the services are examined; for a
													// logged-in user viewLogIn opens the map screen, so
													// an empty data array leaves the user there.
													viewLogIn();
													JSONArray jsonServices = jsonLastService.getJSONArray("data");
													if (jsonServices.length() != 0) {
														// There was a service -> sign in to trace it
														
														main.serverCommunication.navigator_group_id = jsonServices.getJSONObject(0).getString("group_id");
														main.serverCommunication.navigator_IP = jsonServices.getJSONObject(0).getString("server_ip");
														main.serverCommunication.navigator_port = jsonServices.getJSONObject(0).getString("server_port");
														main.serverCommunication.fix_dispatch_queue = jsonServices.getJSONObject(0).getString("fix_dispatch_queue");
														main.serverCommunication.destination_required = jsonServices.getJSONObject(0).getString("destination_required");
														
														main.activeService.checkServiceStatus(jsonServices.getJSONObject(0).getString("service_number"));
													}
												}
											} catch (Exception ex) {
												// Any JSON error here is logged, and the screen
												// stays wherever the steps above left it.
												main.DebugLog("Fact1", ex.toString(), true);
											}
										}
									});
									
								
							} else {
								
								Thread.sleep(3000);
								main.mHandler.post(new Runnable() {
									public void run() {
										viewLogIn();
									}
								});
							}
							
						} catch (Exception ex) {
							
							main.DebugLog("Fact2", ex.toString(), true);
						} 
					}
				});
				splashThread.start();
			
		}
	}
	
	/**
	 * Logged-in users never see the login form: they get the map screen and a push tag registered
	 * with their phone number.
	 */
	public void viewLogIn() {
		
		if (!main.localUser.getUserID().equals("-1")) {
			viewRegisterServiceMap();
			
			main.pushWrapper.RegisterPushTAG(main.localUser.getPhoneNumber());
		} else {
			
			layout_splash.setVisibility(View.GONE);
			layout_register_user.setVisibility(View.GONE);
			layout_reset_password.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
			layout_map.setVisibility(View.GONE);
			layout_lvMyServices.setVisibility(View.GONE);
			layout_order_form.setVisibility(View.GONE);
			layout_edit_user.setVisibility(View.GONE);
			layout_service_is_being_assigned.setVisibility(View.GONE);
			layout_favorites.setVisibility(View.GONE);
			selected_layout = R.id.layout_login;
		}
		
	}
	
	public void viewRegisterUser() {
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.VISIBLE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.GONE);	
		layout_edit_user.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
 
		selected_layout = R.id.layout_register_user;	
	}
	
	/**
	 * Shows the map, then turns on order mode, hides the keyboard and asks for the street at the
	 * current camera centre.
	 */
	public void viewRegisterServiceMap() {
		
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.VISIBLE);
		layout_order_form.setVisibility(View.GONE);	
		layout_edit_user.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
 
		selected_layout = R.id.layout_map_order;
		
		mapController.mapOrderMode();
				
		main.hideKeyboard();
		
		// A Location built from a provider name alone has no accuracy, so the blank fallback from
		// the map controller is skipped even after the camera listener writes coordinates into it.
		if (main.gmapController.location != null && main.gmapController.location.hasAccuracy()) {
			main.geoCoder.getStreetFromLatLng(main.gmapController.location);
		}
	}
	
	/**
	 * The register button is enabled again on every visit; update_company_status decides whether
	 * company data is fetched, and is_favorite sets the favorite button.
	 */
	public void viewRegisterServiceForm(boolean update_company_status, boolean is_favorite) {
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.VISIBLE);
		// Scrolls to the top so the form always opens at its first field.
		layout_order_form.fullScroll(ScrollView.FOCUS_UP);
		layout_edit_user.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
		
		selected_layout = R.id.layout_order_form;
		main.registerForm.btnRegisterService.setEnabled(true);

		main.favorites.setFavoriteButtonState(is_favorite);
		
		if (update_company_status) {
			main.fetchCompany();
		}
	}
	
	public void viewRegisterServiceAssigned(String service_number) {
		
		main.hideKeyboard();
		
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.GONE);
		layout_edit_user.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
		
		layout_service_is_being_assigned.setVisibility(View.VISIBLE);
		
		TextView tvAssigningServiceText = (TextView) main.findViewById(R.id.lay_service_assigned_assigning_text);
		
		// Numbers longer than four characters keep only the last four, e.g. "987654321" shows as
		// "4321"; shorter numbers appear whole in place of "%sn".
		String shortNumber = service_number;
		if (shortNumber.length() > 4) {
			shortNumber = service_number.substring(service_number.length() - 4, service_number.length());
		}
		
		tvAssigningServiceText.setText(main.getString(R.string.service_is_being_assigned).replace("%sn", shortNumber));

		selected_layout = R.id.layout_service_is_being_assigned;
	}
	
	/**
	 * Shows the map under the same selected_layout id as viewRegisterServiceMap, but without order
	 * mode or a street lookup.
	 */
	public void viewServiceAssigned() {
		
		main.hideKeyboard();
		
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.VISIBLE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.GONE);	
		layout_edit_user.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
 
		selected_layout = R.id.layout_map_order;
	}
	
	public void viewResetPassword() {
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.VISIBLE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.GONE);	
		layout_edit_user.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);

		selected_layout = R.id.layout_reset_password;
	}
	
	public void viewMyServices() {
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.VISIBLE);
		layout_order_form.setVisibility(View.GONE);	
		layout_edit_user.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
 
		selected_layout = R.id.layout_myServices;
		
	}
	
	public void viewFavorites() {
		layout_splash.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.GONE);	
		layout_edit_user.setVisibility(View.GONE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.VISIBLE);
 
		selected_layout = R.id.layout_favorites;
		
		// Favorites are reloaded on every visit to this screen.
		main.favorites.loadFavorites();
	}
	
	public void viewEditUser() {
		
		// Scrolls to the top first, so the form opens at its start when it becomes visible.
		layout_edit_user.fullScroll(ScrollView.FOCUS_UP);
		
		layout_splash.setVisibility(View.GONE);
		layout_lvMyServices.setVisibility(View.GONE);
		layout_register_user.setVisibility(View.GONE);
		layout_reset_password.setVisibility(View.GONE);
		layout_login.setVisibility(View.GONE);
		layout_map.setVisibility(View.GONE);
		layout_order_form.setVisibility(View.GONE);	
		layout_edit_user.setVisibility(View.VISIBLE);
		layout_service_is_being_assigned.setVisibility(View.GONE);
		layout_favorites.setVisibility(View.GONE);
 
		selected_layout = R.id.layout_edit_user;
		
		// SET USER DATA
		main.editUser.loadUserData();
	}

}
