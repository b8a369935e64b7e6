// Stand-in for the Google Maps v1 add-on (com.google.android.maps): moves the stand-in MapView's centre
// and zoom at once (no animation, no tiles).
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int level) {
		mapView.zoom = level;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}
}
