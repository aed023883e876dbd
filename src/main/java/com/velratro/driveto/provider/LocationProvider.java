/*
 * Lazily created singleton that sends the user's position over UDP through DataProvider, using the
 * address, port, session, user and role held in DriveToApplication.
 */
package com.velratro.driveto.provider;

import com.velratro.driveto.DriveToApplication;

public class LocationProvider {
	private static LocationProvider provider;
	
	private LocationProvider(){
		
	}
	
	public static LocationProvider getInstance(){
		if(provider == null){
			synchronized(LocationProvider.class){
				if(provider == null){
					provider = new LocationProvider();
				}
			}
		}
		return provider;
	}
	
	public void sendPosChange(double lat, double lon){
		if( DriveToApplication.address != null){
			
			String ip = DriveToApplication.address;
			int port = DriveToApplication.port;
			int sId = DriveToApplication.sessionId;
			int userId = DriveToApplication.userId;
			int roleId = DriveToApplication.role;
			
			// role is cast to a byte, so only values from -128 to 127 stay unchanged: 1 stays 1,
			// but 200 becomes -56.
			DataProvider.posChange(ip,port,sId,userId,(byte)roleId,lat,lon);
		}
	}
	
	public void refreshPos(double lat, double lon){
		if( DriveToApplication.address != null){
			String ip = DriveToApplication.address;
			int port = DriveToApplication.port;
			int sId = DriveToApplication.sessionId;
			int userId = DriveToApplication.userId;
			int roleId = DriveToApplication.role;
			
			DataProvider.refreshPos(ip,port,sId,userId,(byte)roleId, lat, lon);
		}
		else{
			// Unlike sendPosChange, which skips silently, this throws when there is no address, so
			// callers must ensure login first or catch the exception.
			throw new RuntimeException("未登录");
		}
	}
	
	
	
}
