// Stand-in for the map SDK (com.baidu.mapapi): event codes reported to MKGeneralListener.
package com.baidu.mapapi;

public class MKEvent {
	public static final int ERROR_PERMISSION_DENIED = 300;
}
