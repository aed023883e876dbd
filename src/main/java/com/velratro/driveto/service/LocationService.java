package com.velratro.driveto.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.baidu.mapapi.LocationListener;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.provider.LocationProvider;
import com.velratro.driveto.util.LogHelper;

/**
 * Reports the device position to the server through LocationProvider while this service runs.
 */
public class LocationService extends Service {
	
	private LocationProvider locationProvider;
	private DriveToApplication app;
	/** The last point sent; at the start, the login's, which went with the login. */
	private Location lastSent;

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	@Override
	public void onCreate() {
		LogHelper.addLog("---------LocationService.onCreate---------");
		this.app = DriveToApplication.app;
		this.locationProvider = LocationProvider.getInstance();
		this.lastSent = DriveToApplication.myLocation;
		startBMapManager();
		
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		LogHelper.addLog("---------LocationService.onDestroy---------");
		// Only removes this service's listener. mBMapMan itself is not stopped here.
		stopBMapManager();
		
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogHelper.addLog("---------LocationService.onStartCommand---------");
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private void startBMapManager() {
		
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		app.mBMapMan.getLocationManager().setNoitifyInternal(10, 5);
		app.mBMapMan.start();
	}
	private void stopBMapManager() {
		
		if (app.mBMapMan != null) {
			app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
			
		}
	}
	
	 LocationListener mLocationListener = new LocationListener(){

 		@Override
 		public void onLocationChanged(Location paramLocation) {
 			if (paramLocation != null) {
 				LogHelper.addLog("LocationService.onLocationChanged");
 				// A fix is sent only if it is more than 10 m from the last sent point (the first
 				// fix if none was sent). Because lastSent is not updated for smaller moves, three
 				// 4 m steps in a line are sent on the third step, at 12 m.
 				if(lastSent==null||paramLocation.distanceTo(lastSent)>10){
 					double lat = paramLocation.getLatitude();
 					double lng = paramLocation.getLongitude();
 					locationProvider.sendPosChange(lat, lng);
 					lastSent = paramLocation;
 					DriveToApplication.myLocation = paramLocation;
 				}
  			}
 		}
 	};
}
