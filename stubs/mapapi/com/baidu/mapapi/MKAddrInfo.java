// Stand-in for the map SDK (com.baidu.mapapi): the answer of a reverse geocoding search.
package com.baidu.mapapi;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public String strAddr;
}
