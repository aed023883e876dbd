/*
 * Keeps a repeating alarm alive for as long as the service exists. onCreate schedules a wake-up
 * broadcast with the REFRESHRECEIVER action, firing at once and then every
 * DriveToApplication.ReportPositionPollingTime seconds, and onDestroy cancels it. Binding is not
 * supported.
 */
package com.velratro.driveto.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velratro.driveto.DriveToApplication;

public class BestLocationListener extends Service {
	public static final String REFRESHRECEIVER = "refreshReceiver";
	public static final String BACKSTAGE = "backstageReceiver";

	@Override
	public void onCreate() {
		startReportDriverLoc();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("service-------------start-------------");
		super.onStart(intent, startId);
		
		
	}
	

	@Override
	public void onDestroy() {
		stopReportDriverLoc();
		super.onDestroy();
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void startReportDriverLoc(){
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new  Intent(REFRESHRECEIVER);
        // Request code 0 and no flags; stopReportDriverLoc builds an equal PendingIntent so the
        // alarm manager can match and cancel this one.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        if (mAlarmManager != null) {
                // The polling time is in seconds, so a value of 30 gives a 30000 ms repeat.
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis(), DriveToApplication.ReportPositionPollingTime*1000,pIntent);
        }
	}
	private void stopReportDriverLoc(){
        Intent intent = new  Intent(REFRESHRECEIVER);
        PendingIntent pendingIntent= PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager=(AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
	}
}
