// Stand-in for the map SDK (com.baidu.mapapi): network and key state callbacks of BMapManager.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
