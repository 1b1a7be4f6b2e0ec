/*
 * Stand-in for the Google Maps MarkerOptions.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
