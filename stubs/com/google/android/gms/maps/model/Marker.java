/*
 * Stand-in for the Google Maps Marker: the map stand-in draws nothing, so a marker only keeps its
 * position.
 */
package com.google.android.gms.maps.model;

public class Marker {

	private LatLng position;

	public Marker(MarkerOptions options) {
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void remove() {
	}
}
