// Stand-in for the map SDK (com.baidu.mapapi): while BMapManager is started, the GPS fixes of
// Android's LocationManager reach every registered LocationListener.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private final LocationManager system;
	private boolean started = false;

	private final android.location.LocationListener gps = new android.location.LocationListener() {
		public void onLocationChanged(Location location) {
			for (LocationListener l : new ArrayList<LocationListener>(listeners)) {
				l.onLocationChanged(location);
			}
		}
	};

	MKLocationManager(Context context) {
		system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
	}

	public boolean setNoitifyInternal(int maxSeconds, int minSeconds) {
		return true;
	}

	void start() {
		if (!started) {
			started = true;
			system.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps, Looper.getMainLooper());
		}
	}

	void stop() {
		if (started) {
			started = false;
			system.removeUpdates(gps);
		}
	}
}
