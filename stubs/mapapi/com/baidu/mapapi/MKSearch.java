// Stand-in for the map SDK (com.baidu.mapapi). The real geocoding service cannot be had, so a
// reverse geocode answers, on the main thread, with an address made from the point's coordinates.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class MKSearch {
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		final MKAddrInfo info = new MKAddrInfo();
		info.geoPt = point;
		info.strAddr = String.format(Locale.US, "%.5f,%.5f", point.getLatitudeE6() / 1e6,
				point.getLongitudeE6() / 1e6);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}
}
