/*
 * Handles general map SDK events: every network-state callback shows a long toast to check the
 * network, whatever the error code, and a denied permission sets the application's m_bKeyRight to
 * false.
 */
package com.velratro.driveto.util;

import android.widget.Toast;

import com.baidu.mapapi.MKEvent;
import com.baidu.mapapi.MKGeneralListener;
import com.velratro.driveto.DriveToApplication;

/**
 * 常用事件监听，用来处理通常的网络错误，授权验证错误等
 */
public class MyGeneralListener implements MKGeneralListener {
	
	@Override
	public void onGetNetworkState(int iError) {
		Toast.makeText(DriveToApplication.app.getApplicationContext(), 
				"网络不可用，请检查网络！",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onGetPermissionState(int iError) {
		if (iError ==  MKEvent.ERROR_PERMISSION_DENIED) {
			//授权Key错误：
			DriveToApplication.app.m_bKeyRight = false;
		}
	}
}
