/*
 * Starts location lookup only when the app's gps flag is on: one method asks the application for
 * its shared Google services client, and the other builds a new client on the static field and
 * connects it.
 */
package com.prirolix;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * The user's location, retrieved only when the app's gps flag is on.
 */
public class AppsBuilderExtra {

	public void initUserLocationRetrieve(final Activity activity, final AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			AppsBuilderApplication.getGoogleServicesLocationClient(activity);
		}
	}

	public void setUserLocationRetrieve(final Context context) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
		if (app.getGpsEnabled()) {
			// Replaces any client the static field already held, so later readers of
			// mLocationClient get this one.
			AppsBuilderApplication.mLocationClient = new LocationClient(context);
			AppsBuilderApplication.mLocationClient.connect();
		}
	}
}
