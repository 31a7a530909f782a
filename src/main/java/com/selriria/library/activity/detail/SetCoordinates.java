/*
 * Lets the user pan a Google map and store its centre as the Coordinates detail's value. The map
 * arrives asynchronously in onMapReady, which sets the map type from the settings and centres the
 * map on the start position. The Set button reads the camera target, stores it as "lat,lng", marks
 * the value as user-modified and refreshes the shown value.
 */
package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.Coordinates;

/**
 * Map with a cross hair; "Set" stores the map centre as the Coordinates value "lat,lng".
 */
public class SetCoordinates extends DetailActivity implements OnMapReadyCallback {
	private static final String TAG = SetCoordinates.class.toString();

	private GoogleMap map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.set_coordinates);
		if (!hasDetail()) {
			return;
		}
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		findViewById(R.id.setCoordinates).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCoordinates();
			}
		});
		showValue();
	}

	private void showValue() {
		((TextView) findViewById(R.id.coordinates)).setText(core.getDetail().getValueText(this));
	}

	/**
	 * Starts at the stored value, else the device location, else the startup position.
	 */
	private LatLng start() {
		Coordinates coordinates = (Coordinates) core.getDetail();
		// When getValue(this) reports a stored value, a value such as "52.1,4.3" splits into
		// latitude 52.1 and longitude 4.3.
		if (coordinates.getValue(this)) {
			String[] vals = coordinates.getValue().split(",");
			return new LatLng(Double.parseDouble(vals[0]), Double.parseDouble(vals[1]));
		}
		AppOrderApplication application = (AppOrderApplication) getApplication();
		if (application.getLocation() != null) {
			return new LatLng(application.getLocation().getLatitude(), application.getLocation().getLongitude());
		}
		if (application.getStartupData().getLatitude() != null && application.getStartupData().getLongitude() != null) {
			return new LatLng(application.getStartupData().getLatitude(), application.getStartupData().getLongitude());
		}
		// With no source, the camera is left where the map starts.
		return null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setMapType(((AppOrderApplication) getApplication()).getSettings().getGoogleMapType());
		LatLng latLng = start();
		if (latLng != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		}
	}

	private void setCoordinates() {
		// Taps made before onMapReady are ignored.
		if (map == null) {
			return;
		}
		LatLng target = map.getCameraPosition().target;
		Coordinates coordinates = (Coordinates) core.getDetail();
		// %s prints each double with Double.toString, so the decimal point does not depend on the
		// locale, e.g. "52.1,4.3".
		coordinates.setValue(String.format("%s,%s", target.latitude, target.longitude));
		coordinates.setUserModified(true);
		showValue();
	}
}
