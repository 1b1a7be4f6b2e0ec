/*
 * Sets up the map fragment, centres it on the last cached position and tracks two positions:
 * location follows the camera centre, while myLocation follows the device. Camera moves, and the
 * first device fix, start a street lookup through main.geoCoder when order mode is on, and lat and
 * lng keep the latest centre as strings. position_acquired lets the camera jump to the device only
 * on that first fix.
 */
package com.syritro.cammeo.rs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMapController {
	
	Main main;
	
	public GoogleMap map;
	public Location location;
	public Location myLocation;
	public LocationManager locationManager;
	
	public GoogleMapController(Main referencedActivity) {
        this.main = referencedActivity;

		
		locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		
		map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	    map.setMyLocationEnabled(true);  
	    map.setBuildingsEnabled(true);
	    map.getUiSettings().setCompassEnabled(false);
	    map.getUiSettings().setMyLocationButtonEnabled(true);
	    map.getUiSettings().setZoomControlsEnabled(false);
	    map.getUiSettings().setRotateGesturesEnabled(false);
	    
	    // The fallback below makes sure location is never null, because the camera listener
	    // writes into it.
	    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    
	    if (location != null) {
	    	
	    	setMapCenterLocation(new LatLng(location.getLatitude(),location.getLongitude()));
	    	 main.DebugLog("LastLocation", " NOT null", true);
	    } else {
	    	// The network provider is the second choice when GPS has no cached fix; it may also
	    	// return null.
	    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	if (location != null) {
	    		setMapCenterLocation(new LatLng(location.getLatitude(),location.getLongitude()));
	    		main.DebugLog("LastLocation", " NOT null", true);
	    	} else {
	    		// This blank object has latitude 0 and no accuracy, so the geocoder and the
	    		// map-screen lookup both skip it until real coordinates are written.
	    		location = new Location(LocationManager.GPS_PROVIDER);
	    	}
	    }

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition position) {
				
				// The same Location object is changed in place, so every holder of
				// main.gmapController.location sees the new centre, including a geocoder thread
				// that has not yet read it.
				location.setLatitude(position.target.latitude);
				location.setLongitude(position.target.longitude);
				
				if (main.layout_controller.mapController.is_order_mode) {	
					main.geoCoder.getStreetFromLatLng(location);
				}
				
				lat = String.valueOf(position.target.latitude);
				lng = String.valueOf(position.target.longitude);
			}
		});

		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location newLocation) {
				
				myLocation = newLocation;
				
				// Later fixes only update myLocation, so the camera is not pulled back to the
				// device after the user pans.
				if (!position_acquired) {
					
					if(main.layout_controller.mapController.is_order_mode) {
						main.geoCoder.getStreetFromLatLng(newLocation);
					}
					
					// Uses zoom 18, the same level as setMapCenterLocation.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLocation.getLatitude(),newLocation.getLongitude()), 18));
					
					position_acquired = true;
					
					lat = String.valueOf(newLocation.getLatitude());
					lng = String.valueOf(newLocation.getLongitude());
				}	
			}	
			
		});
	
	    
	}

	/**
	 * Instance field initializers run before the constructor body even though they are declared
	 * after it, so the listeners start from false and "0".
	 */
	public boolean position_acquired = false;
	public String lat = "0";
	public String lng = "0";
	public void setMapCenterLocation(LatLng pos) {
		
		// A null position is ignored, so setMapCenterLocation(null) makes no camera move.
		if (pos != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 18));
		}
	}

}
