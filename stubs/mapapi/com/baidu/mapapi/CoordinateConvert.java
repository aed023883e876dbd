// Stand-in for the map SDK (com.baidu.mapapi): no datum conversion is made, points come back as
// they went in.
package com.baidu.mapapi;

import android.os.Bundle;

public class CoordinateConvert {
	public static Bundle fromWgs84ToBaidu(GeoPoint point) {
		return toBundle(point);
	}

	public static Bundle fromGcjToBaidu(GeoPoint point) {
		return toBundle(point);
	}

	public static GeoPoint bundleDecode(Bundle bundle) {
		return new GeoPoint(bundle.getInt("lat"), bundle.getInt("lon"));
	}

	private static Bundle toBundle(GeoPoint point) {
		Bundle bundle = new Bundle();
		bundle.putInt("lat", point.getLatitudeE6());
		bundle.putInt("lon", point.getLongitudeE6());
		return bundle;
	}
}
