/*
 * Keeps the last known coordinates in static fields and refreshes them from the system
 * LocationManager. Each getter refreshes first and then returns the stored value, which stays at
 * 0.0 or at its earlier value when no fix is found.
 */
package com.fenvetix.mpos.sdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	
	public static void updateLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is only asked when GPS is enabled but has no cached fix; when GPS
		// is disabled, neither field changes.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} else {
				Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastKnownLocation != null) {
					latitude = lastKnownLocation.getLatitude();
					longitude = lastKnownLocation.getLongitude();
				}
			}
		}
	}
	
	/**
	 * Every getter call starts a new refresh, so reading both coordinates performs two lookups.
	 */
	public static double getLatitude(Context context) {
		updateLocation(context);
		return latitude;
	}
	
	public static double getLongitude(Context context) {
		updateLocation(context);
		return longitude;
	}
}
