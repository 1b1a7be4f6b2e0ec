package com.syritro.cammeo.rs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

/**
 * The map screen's two modes: order mode, with the order controls and the address at the map's
 * centre, and tracking mode, with the assigned taxi, its vehicle and the cancel countdown.
 */
public class MapController {

	Main main;
	boolean is_order_mode = false;

	LinearLayout order_controls;
	LinearLayout tracking;
	TextView tvAddress;
	TextView tvVehicle;
	ProgressBar cancel_timer_progressbar;
	TextView cancel_timer_seconds_left;
	TextView cancel_timer_tv_word;
	Marker taxi;

	/**
	 * Made by LayoutController before main.gmapController exists, so only views are looked up here.
	 */
	public MapController(Main main) {
		this.main = main;

		order_controls = (LinearLayout) main.findViewById(R.id.lay_order_map_controls);
		tracking = (LinearLayout) main.findViewById(R.id.lay_order_map_tracking);
		tvAddress = (TextView) main.findViewById(R.id.lay_order_map_tv_address);
		tvVehicle = (TextView) main.findViewById(R.id.lay_order_map_tv_vehicle);
		cancel_timer_progressbar = (ProgressBar) main.findViewById(R.id.lay_order_map_cancel_timer_progressbar);
		cancel_timer_seconds_left = (TextView) main.findViewById(R.id.lay_order_map_cancel_timer_seconds_left);
		cancel_timer_tv_word = (TextView) main.findViewById(R.id.lay_order_map_cancel_timer_tv_word);
	}

	public void mapOrderMode() {
		is_order_mode = true;
		order_controls.setVisibility(View.VISIBLE);
		tracking.setVisibility(View.GONE);
		if (taxi != null) {
			taxi.remove();
			taxi = null;
		}
	}

	public void displayStreetOnLayout(String street, String house_no, String city) {
		tvAddress.setText(street + " " + house_no + ", " + city);
	}

	/**
	 * Shows the assigned taxi from the service's data: its position (lat, lng), its vehicle and the
	 * seconds left to cancel (cancel_seconds_left).
	 */
	public void displayServiceDetails(JSONObject service) {
		try {
			is_order_mode = false;
			main.layout_controller.viewServiceAssigned();
			order_controls.setVisibility(View.GONE);
			tracking.setVisibility(View.VISIBLE);

			LatLng position = new LatLng(service.getDouble("lat"), service.getDouble("lng"));
			if (taxi == null) {
				taxi = main.gmapController.map.addMarker(new MarkerOptions().position(position));
			} else {
				taxi.setPosition(position);
			}
			tvVehicle.setText(service.getString("vehicle"));

			// The camera goes to the taxi once per service; after that the user may pan.
			if (main.activeService.gps_track_first_position) {
				main.gmapController.setMapCenterLocation(position);
				main.activeService.gps_track_first_position = false;
			}

			int seconds = service.getInt("cancel_seconds_left");
			if (seconds > 0) {
				cancel_timer_progressbar.setVisibility(View.VISIBLE);
				cancel_timer_seconds_left.setVisibility(View.VISIBLE);
				cancel_timer_tv_word.setVisibility(View.VISIBLE);
				main.activeService.cancelTimer.startTime(seconds);
			}
		} catch (Exception ex) {
			main.DebugLog("MapSrv", ex.toString(), true);
		}
	}
}
