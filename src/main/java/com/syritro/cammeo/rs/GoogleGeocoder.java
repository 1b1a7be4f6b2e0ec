/*
 * Turns a map position into street, house number and city by asking a reverse-geocoding web
 * service on a background thread, then hands the result to the map controller on the UI thread
 * through main's handler. getStreetFromLatLng starts the thread, geocoderRequest fetches the whole
 * JSON reply as text, and getStreetData fills the three shared fields from the first result. Those
 * fields are read back inside the same synchronized block that fills them. A network failure comes
 * back as JSON whose status is not "OK", so nothing is displayed.
 */
package com.syritro.cammeo.rs;

import android.location.Location;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleGeocoder {

	Main main;
	
	Thread thread;
	
	String street = "";
	String house_no = "";
	String city = "";
	
	public GoogleGeocoder(Main referencedActivity) {
		this.main = referencedActivity;
	}
	
	
	
	public void getStreetFromLatLng(Location location) {

		// A latitude of exactly 0 counts as no position, as with the blank Location the map
		// controller builds when no fix is cached, so no request is sent.
		if (location.getLatitude() != 0) {
			
			Thread geocoderThread = new Thread(new Runnable() {
				
				public void run() {
					
					try {
						
						// The location object is read when the thread runs, not when it was
						// started. Text that is not valid JSON throws, and the catch below ends
						// the thread without touching the layout.
						final JSONObject gmapStreetData = new JSONObject(geocoderRequest(location.getLatitude(), location.getLongitude()));
						// Any other status, including the "gmapERROR" marker that geocoderRequest
						// returns on failure, skips the display step.
						if (gmapStreetData.getString("status").equals("OK")) {
							// One thread at a time fills the fields and takes its copy of them.
							final String[] address;
							synchronized (GoogleGeocoder.this) {
								getStreetData(gmapStreetData.getJSONArray("results"));
								address = new String[] { street, house_no, city };
							}
							// Views may only be changed on the UI thread, so the update is posted;
							// the local copy keeps later lookups from changing the values before
							// this runnable runs.
							main.mHandler.post(new Runnable() {
								public void run() {
									main.layout_controller.mapController.displayStreetOnLayout(address[0], address[1], address[2]);
								}
							});
						}
						
					} catch (Exception ex) {
					} 
				}
			});
			geocoderThread.start();
		}
	}
	
	/**
	 * Lines are joined with no separator, because readLine drops the line breaks; JSON parsing
	 * does not need them.
	 */
	private String geocoderRequest(double latitude, double longitude) {
		String result = "";
		// Coordinates go in as Java prints the doubles, e.g. 44.8 and 20.46 give latlng=44.8,20.46.
		String queryString = main.getString(R.string.geocoder_url) + "?latlng=" + latitude + "," + longitude;
		main.DebugLog("gmapGoeReq", queryString, false);
		try {
			URL url = new URL(queryString);
	        URLConnection connection = url.openConnection();
	        connection.setRequestProperty("Accept-Encoding", "");
	        connection.setConnectTimeout(5*1000); // timeout 5 s
	        
	        InputStream stream = connection.getInputStream();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	        
	        try {
	            String line;
	            while ((line = reader.readLine()) != null) {
	                result += line;
	            }
	        } finally {
	            reader.close();
	        }
		}catch(Exception ex) {
			// This fallback still parses as JSON, so the caller's status check rejects it instead
			// of failing on the parse.
			result = "{\"status\":\"gmapERROR\"}";
			main.DebugLog("gmapGeo", ex.toString(), true);
		}
		return result;
	}

	/**
	 * The fields are reset only when results is non-empty, so an empty array leaves the previous
	 * values in place, and the caller posts those again.
	 */
	private void getStreetData(JSONArray results) {
		
		try {
			
			if (results.length() != 0) {
				JSONArray address = results.getJSONObject(0).getJSONArray("address_components"); // components of the first result
				
				street = "";
				house_no = "";
				city = "";

				for (int i = 0; i < address.length(); i++) {
					// Only the first entry of each component's types list is checked: types
					// ["locality","political"] set city, but "locality" in second place is
					// ignored. If several components match, the last one wins.
					if (address.getJSONObject(i).getJSONArray("types").getString(0).equals("locality")) {
						city = address.getJSONObject(i).getString("long_name");
					}
					if (address.getJSONObject(i).getJSONArray("types").getString(0).equals("street_number")) {
						house_no = address.getJSONObject(i).getString("long_name");
					}
					if (address.getJSONObject(i).getJSONArray("types").getString(0).equals("route")) {
						street = address.getJSONObject(i).getString("long_name");
					}
				}
			}
		} catch (Exception ex) {
		} 
	}
}
