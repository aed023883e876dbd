// Stand-in for the map SDK (com.baidu.mapapi): turns map points into screen pixels and back.
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint point, Point out);

	GeoPoint fromPixels(int x, int y);
}
