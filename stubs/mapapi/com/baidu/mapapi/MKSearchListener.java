// Stand-in for the map SDK (com.baidu.mapapi): receives the answers of MKSearch.
package com.baidu.mapapi;

public interface MKSearchListener {
	void onGetAddrResult(MKAddrInfo result, int iError);
}
