/*
 * Follows one service against the server with two polling threads and a countdown timer. A check
 * thread polls the service status every 4 seconds while is_assigned is false and switches the
 * layout by the returned step. Step 3 starts the track thread, which polls the GPS position every
 * 3 seconds while is_tracking is true and hands each position to the map. When a position reply
 * has no data, control goes back to checkServiceStatus, which clears both flags and restarts the
 * check thread. The threads share the flags and service_number, and every widget change is posted
 * through main.mHandler.
 */
package com.syritro.cammeo.rs;

import android.view.View;

import org.json.JSONObject;

public class ActiveServiceController {

	public Main main;
	CancelTimer cancelTimer;
	/**
	 * Loop flag for the check thread: it keeps polling while this is false, and a reply that sets
	 * it true (step 0, step 3 or noActiveServices) ends that loop at its next check.
	 */
	public boolean is_assigned = false;
	public String service_number;
	/**
	 * Loop flag for the track thread: it polls while this is true, and checkServiceStatus or a
	 * confirmed cancel sets it false, which ends the loop at its next check.
	 */
	public boolean is_tracking = false;
	/**
	 * Each poll thread sets its own field back to null when its loop ends, so the start methods
	 * build a fresh Thread instead of reusing a finished one.
	 */
	public Thread thCheck = null;
	public Thread thTrack = null;
	public boolean gps_track_first_position = true;
	
	public class CancelTimer {
		int seconds_left;
		Thread thread;
		boolean thread_running = false;
		ActiveServiceController activeService;
		
		public CancelTimer(ActiveServiceController a) {
			activeService = a;
		}
		
		/**
		 * Calls made while a countdown runs, or with zero seconds, change nothing. Example:
		 * startTime(3) posts widget updates about one second apart while seconds_left goes 3, 2,
		 * 1; then the loop ends and the widgets are hidden. If is_assigned turns false first, the
		 * loop stops early.
		 */
		public void startTime(int seconds) {
			
			if (thread_running) {
				return;
			}
			else {
				seconds_left = 0;
				
				if (seconds == 0) {
					return;
				}
				else
					seconds_left = seconds;
				
				if (thread == null) {
					thread_running = true;
					thread = new Thread(new Runnable() {
						public void run() {
							while (activeService.is_assigned && seconds_left > 0) {
								if (seconds_left != 0) {
									// The posted Runnable reads seconds_left when the handler runs
									// it, not when it was posted, so the shown value may already
									// include the decrement below.
									main.mHandler.post(new Runnable() {
										public void run() {
											// Update timer widget data here
									        main.layout_controller.mapController.cancel_timer_seconds_left.setText(String.valueOf(seconds_left));
									        main.layout_controller.mapController.cancel_timer_progressbar.setProgress(seconds_left);  
										}
									});
									
									// Decrement seconds left		
									seconds_left--;
									
									try {

										Thread.sleep(1000);
									}
									catch (Exception ex) {
										
									}
								}
								else {
									// Clean up widget - the countdown is completed
									main.layout_controller.mapController.cancel_timer_progressbar.setVisibility(View.GONE);
									main.layout_controller.mapController.cancel_timer_seconds_left.setVisibility(View.GONE);
									main.layout_controller.mapController.cancel_timer_tv_word.setVisibility(View.GONE);
									break;
								}
									
							}
							thread.interrupt();
							// Clearing thread and thread_running lets a later startTime call
							// create a new countdown thread.
							thread = null;
							thread_running = false;
							
							main.mHandler.post(new Runnable() {
								public void run() {
									// Clean up widget - stop the countdown
									main.layout_controller.mapController.cancel_timer_progressbar.setVisibility(View.GONE);
									main.layout_controller.mapController.cancel_timer_seconds_left.setVisibility(View.GONE);
									main.layout_controller.mapController.cancel_timer_tv_word.setVisibility(View.GONE);
								}
							});
							
							main.DebugLog("", "---- CANCEL TIMER THREAD TERMINATED ----", false);
						}
					});
					thread.start();
				}
			}
		
		}
	}
	
	public void CancelServiceDialog() { 
		
		
		// The Runnable given to the dialog sends the cancel request for service_number on a new
		// thread and applies the reply through the handler.
		main.confirmationDialog.displayConfirmDialog(main.getString(R.string.cancel_service_title),
        		main.getString(R.string.cancel_service_message), new Runnable() {
					public void run() {
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									final JSONObject jCancel = new JSONObject(main.serverCommunication.cancelService(service_number));
									
									main.mHandler.post(new Runnable() {
										public void run() {
											try {
												if (jCancel.getString("response").equals("connectionError")) {
													main.confirmationDialog.displayNoInternetConnectionTryAgain();
												}
												else if (jCancel.getString("response").equals("ok")) {
													// Back to register view.
													main.layout_controller.viewRegisterServiceMap();
													main.layout_controller.mapController.mapOrderMode();
													
													// Clearing both flags stops the track loop at its
													// next check, and the countdown loop also ends
													// because it needs is_assigned.
													main.activeService.is_assigned = false;
										    		main.activeService.is_tracking = false;
												}
											}
											catch (Exception ex) {
												main.DebugLog("Can2", ex.toString(), true);
											}	
										}
									});
								}
								catch (Exception ex) {
									main.DebugLog("Can1", ex.toString(), true);
								}
							}
						});
						t.start();
					} 
        });
	}
	
	/**
	 * Builds both poll threads without starting them; checkServiceStatus and displayGPSposition
	 * start them.
	 */
	public ActiveServiceController(Main m) {

		main = m;
		createCheckThread();
		createTrackThread();
		cancelTimer = new CancelTimer(this);
	}
	
	private void createTrackThread() {
		if (thTrack == null) {
			thTrack = new Thread(new Runnable() {
				public void run() {
					while (is_tracking) {
						try {

							final JSONObject jsonGPSposition = new JSONObject(main.serverCommunication.getGPSposition(service_number)); 
							
							main.mHandler.post(new Runnable() {
								public void run() {
									try {
										if (jsonGPSposition.getString("response").equals("connectionError")) {
											main.confirmationDialog.displayNoInternetConnectionTryAgain();
											gps_track_first_position = true;
											
										}
										// A reply that arrives after a cancel stopped the tracking is dropped.
										else if (is_tracking && jsonGPSposition.getString("response").equals("ok")) {
											if (jsonGPSposition.getJSONArray("data").length() == 0) {
												// Service is no longer active
												checkServiceStatus(service_number);
											}
											else { 
												is_tracking = true; 
												is_assigned = true;
												main.layout_controller.mapController.displayServiceDetails(jsonGPSposition.getJSONArray("data").getJSONObject(0));
												
											}
										}
									}
									catch (Exception ex) {
										main.DebugLog("GpTr2", ex.toString(), true);
									}
								}
							});
							
							
							// On any exception in the request, the catch below still waits 3
							// seconds before the next try.
							Thread.sleep(3000);
						}
						catch (Exception ex) {
							try {
								Thread.sleep(3000);
							}
							catch (Exception e) {
								
							}
							main.DebugLog("GpTr1", ex.toString(), true);
						}
					}
					
					main.DebugLog("", "--------- Track Thread EXITED ---------", false);
					thTrack.interrupt();
					thTrack = null;
				}
			});
		}
	}
	
	private void createCheckThread() {
		if (thCheck == null) {
			thCheck = new Thread(new Runnable() {
				public void run() {
					while (!is_assigned) {
						try {

							final JSONObject jsonServiceStatus = new JSONObject(main.serverCommunication.fetchServiceStatus()); 
							
							main.mHandler.post(new Runnable() {
								public void run() {
									try {
										if (jsonServiceStatus.getString("response").equals("connectionError")) {
											main.confirmationDialog.displayNoInternetConnectionTryAgain();
											gps_track_first_position = true;
										}
										else if (jsonServiceStatus.getString("response").equals("noActiveServices")) {
											main.layout_controller.viewRegisterServiceMap();
											is_assigned = true;
											is_tracking = false;
											gps_track_first_position = true;
											 
										}
										else if (jsonServiceStatus.getString("response").equals("ok")) {
											// Steps 1 and 2 are handled alike: tracking off,
											// is_assigned false so polling goes on, and the
											// assigned view shows the returned service_number. Any
											// other step changes nothing and polling continues.
											switch(jsonServiceStatus.getInt("service_step")) {
												case 0:
												{
													// No pending services
													main.layout_controller.viewRegisterServiceMap(); // back to register service view
													is_assigned = true;
									    			is_tracking = false;
									    			gps_track_first_position = true;
													break;
												}
												case 1:
												{
									    			is_tracking = false;
									    			is_assigned = false;
									    			gps_track_first_position = true;
													
													main.layout_controller.viewRegisterServiceAssigned(jsonServiceStatus.getString("service_number"));
													break;
												}
												case 2:
												{
									    			is_tracking = false;
									    			is_assigned = false;
									    			gps_track_first_position = true;
													
													main.layout_controller.viewRegisterServiceAssigned(jsonServiceStatus.getString("service_number"));
													break;
												}
												case 3:
												{
													// gps tracking mode, draw features on map
													is_assigned = true;
													is_tracking = true;
													
													main.layout_controller.mapController.displayServiceDetails(jsonServiceStatus.getJSONArray("service").getJSONObject(0));
													// Passes the stored service_number field, not one
													// from this reply; since is_assigned is now true,
													// this check loop ends after its sleep.
													displayGPSposition(service_number);

													
													break;
												}
											}
										}
									}
									catch (Exception ex) {
										main.DebugLog("ASC2", ex.toString(), true);
									}
								}
							});
							
							Thread.sleep(4000);
						}
						catch (Exception ex) {
							try {
								Thread.sleep(3000);
							}
							catch (Exception e) {
								
							}
							main.DebugLog("ASC1", ex.toString(), true);
						}
					}
					
					main.DebugLog("", "--------- Check Thread EXITED ---------", false);
					thCheck.interrupt();
					thCheck = null;
				}
			});
		}
	}
	
	/**
	 * Switches from tracking to status polling: clearing is_tracking ends the track loop, and
	 * clearing is_assigned keeps the check loop running. thCheck is rebuilt first if it is null,
	 * and any exception from start is logged.
	 */
	public void checkServiceStatus(String service_number) {
		is_assigned = false;
		is_tracking = false;
		this.service_number = service_number;
		
		try {
			if (thCheck == null)
				createCheckThread();
			
			if (!thCheck.isInterrupted())
				thCheck.start();
		}
		catch (Exception ex) {
			main.DebugLog("ThStart1", ex.toString(), true);
		}
		
	}
	
	/**
	 * Counterpart of checkServiceStatus: is_assigned true ends the check loop, is_tracking true
	 * keeps the track loop running, and service_number is what each GPS request sends.
	 */
	public void displayGPSposition(String service_number) {
		is_tracking = true;
		is_assigned = true;
		this.service_number = service_number;
		
		try {
			if (thTrack == null)
				createTrackThread();
			
			if (!thTrack.isInterrupted())
				thTrack.start();
		}
		catch (Exception ex) {
			main.DebugLog("ThStart2", ex.toString(), true);
		}
	}
}
