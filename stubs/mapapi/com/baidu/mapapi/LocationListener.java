// Stand-in for the map SDK (com.baidu.mapapi): receives location fixes from MKLocationManager.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
