/*
 * Lazily created singleton that sends one UDP heartbeat using the session and user ids held in
 * DriveToApplication.
 */
package com.velratro.driveto.provider;

import com.velratro.driveto.DriveToApplication;

public class HeartBeatProvider {
	private static HeartBeatProvider provider;
	
	private HeartBeatProvider(){
		
	}
	
	public static HeartBeatProvider getInstance(){
		if(provider == null){
			synchronized(HeartBeatProvider.class){
				if(provider == null){
					provider = new HeartBeatProvider();
				}
			}
		}
		return provider;
	}
	
	public void sendHeartBeat(){
		
		// A null address is taken as not logged in, so the heartbeat is skipped without any error.
		if(DriveToApplication.address != null){
			
			String ip = DriveToApplication.address;
			int port = DriveToApplication.port;
			int sId = DriveToApplication.sessionId;
			int userId = DriveToApplication.userId;
			DataProvider.heartBeat(ip,port,sId,userId);
		}
	}
}
