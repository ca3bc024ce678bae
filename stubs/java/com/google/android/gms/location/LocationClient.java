/*
 * Stand-in for Google Play services' LocationClient, which no registry here serves; the device's
 * location service is not rebuilt. A client that connects.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

	private boolean connected = false;

	public LocationClient(final Context context) {
	}

	public void connect() {
		// Connected at once; Play services connects asynchronously.
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
