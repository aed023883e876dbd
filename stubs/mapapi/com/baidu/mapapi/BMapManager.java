// Stand-in for the map SDK (com.baidu.mapapi): the engine that hands out the location manager.
// It cannot check keys, so init reports ERROR_PERMISSION_DENIED for any key.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	private final MKLocationManager locationManager;

	public BMapManager(Application application) {
		locationManager = new MKLocationManager(application);
	}

	public boolean init(String key, MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(MKEvent.ERROR_PERMISSION_DENIED);
		}
		return true;
	}

	public boolean start() {
		locationManager.start();
		return true;
	}

	public boolean stop() {
		locationManager.stop();
		return true;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
