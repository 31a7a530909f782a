/*
 * Keeps the application's location current and reports it to the server. onStartCommand seeds the
 * location from the newest last known fix and registers this service with the GPS and network
 * providers. Each fix then reaches onLocationChanged, which stores it and, when trackInterval is a
 * positive number, starts a checkin thread at most once per interval. onDestroy unregisters the
 * listener.
 */
package com.selriria.library.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.StartupData;
import com.selriria.library.xml.StartupDataParser;

/**
 * Started service that keeps the application's location current from the GPS and network
 * providers, and checks the user's position in to the server every trackInterval seconds when the
 * startup data sets one.
 */
public class LocationService extends Service implements LocationListener {
	private static final String TAG = LocationService.class.toString();

	/**
	 * Updates come at most every 30 s (1000 * 30 = 30000 ms) and only after a move of 10 metres.
	 */
	private static final long MIN_TIME = 1000 * 30;
	private static final float MIN_DISTANCE = 10;
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private LocationManager locationManager;
	/**
	 * Time of the last checkin in ms. Starting at 0 makes the first fix that qualifies check in at
	 * once.
	 */
	private long lastCheckin = 0;

	@Override
	public void onCreate() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// Returns START_STICKY even without permission, so nothing is registered until a later
		// start finds permission granted.
		if (!permitted(this) || locationManager == null) {
			Log.i(TAG, "no location permission");
			return START_STICKY;
		}
		// A place restriction check reads the location right away, so the freshest known fix is
		// put in place before waiting for a new one.
		if (app.getLocation() == null || (intent != null && intent.getBooleanExtra("place_restriction", false))) {
			// On a sticky restart the intent is null, so only a missing location triggers this
			// seeding.
			Location last = lastKnownLocation(this);
			if (last != null) {
				app.setLocation(last);
			}
		}
		for (String provider : PROVIDERS) {
			// Only providers the device has are requested. A SecurityException from one is logged
			// and the other is still tried.
			if (locationManager.getAllProviders().contains(provider)) {
				try {
					locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				} catch (SecurityException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return START_STICKY;
	}

	private static boolean permitted(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The newest last known fix of the GPS and network providers, or null.
	 */
	public static Location lastKnownLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || !permitted(context)) {
			return null;
		}
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				// Keeps the newer fix by time: a GPS fix at 1000 and a network fix at 2000 gives
				// the network fix.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return best;
	}

	@Override
	public void onLocationChanged(final Location location) {
		final AppOrderApplication app = (AppOrderApplication) getApplication();
		app.setLocation(location);

		final StartupData sd = app.getStartupData();
		if (sd == null || sd.getTrackInterval() == null) {
			return;
		}
		long interval;
		try {
			// trackInterval is in seconds. "60" gives 60000 ms, so after a checkin at 0 the next
			// one comes with the first fix at or after 60000 ms. Non-numeric text skips the
			// checkin.
			interval = Long.parseLong(sd.getTrackInterval().trim()) * 1000;
		} catch (NumberFormatException e) {
			return;
		}
		long now = System.currentTimeMillis();
		// A zero or negative interval turns checkins off.
		if (interval <= 0 || now - lastCheckin < interval) {
			return;
		}
		// Set before the thread runs, so a failed checkin still waits a full interval.
		lastCheckin = now;
		new Thread() {
			public void run() {
				new StartupDataParser().checkin(LocationService.this, sd.getUser(), location);
			}
		}.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}
}
