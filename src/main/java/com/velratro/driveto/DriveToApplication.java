/*
 * Keeps the app's process-wide state in static fields and fills it once at start with the map
 * engine, sounds, saved user settings and device identity. Other code reads these statics
 * directly. The IM session fields (address, port, sessionId, userId) are what logout reports with.
 * login starts the heartbeat and location services; logout stops them, and exitClient also
 * finishes every tracked screen before logging out.
 */
package com.velratro.driveto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.service.HeartBeatService;
import com.velratro.driveto.service.LocationService;
import com.velratro.driveto.ui.MainActivity;
import com.velratro.driveto.util.MyGeneralListener;
import com.velratro.driveto.util.SoundsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序：全局的登录、设备与会话状态
 */
public class DriveToApplication extends Application {
	/**
	 * Set first thing in onCreate; Preferences and showToast both go through it, so neither works
	 * before the application object is created.
	 */
	public static DriveToApplication app;
	/** 地图引擎的授权Key */
	public static String mStrKey = "";

	public BMapManager mBMapMan = null;
	public boolean m_bKeyRight = true;

	public static Location myLocation;
	/** 0:司机 1:乘客 */
	public static int role;
	/** IM服务器地址与会话 */
	public static String address;
	public static int port;
	public static int userId;
	public static int sessionId;
	public static int imId;
	public static int cid;

	public static String name;
	public static String phoneNo;
	public static boolean isReg;
	public static boolean setBank;
	public static String gateway = "";

	public static String imei;
	public static String imsi;
	public static String os;
	public static String phoneBrand;
	public static String phoneModel;
	public static int appVersionCode;
	public static DisplayMetrics dm;

	public static SoundsHelper soundsHelper;
	public static List<Activity> activityList = new ArrayList<Activity>();

	/** 乘客等车倒计时（秒） */
	public static int orderCountDown = 60;
	/** 司机端新订单的默认倒计时（秒） */
	public static int NewOrderDismissPollingTime = 30;
	/** 位置上报间隔（秒） */
	public static int ReportPositionPollingTime = 30;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the Preferences reads below, because Preferences.get() dereferences
		// app.
		app = this;
		System.loadLibrary("NDK_UDP");
		mBMapMan = new BMapManager(this);
		mBMapMan.init(mStrKey, new MyGeneralListener());

		soundsHelper = SoundsHelper.getInstance();
		soundsHelper.loadSound(R.raw.order);
		soundsHelper.loadSound(R.raw.driver);
		soundsHelper.loadSound(R.raw.passenger);

		// These are cached copies: a later save through Preferences does not change these fields
		// unless they are also assigned.
		isReg = Preferences.getIsReg();
		name = Preferences.getName();
		phoneNo = Preferences.getPhoneNo();
		setBank = Preferences.getBank();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		imsi = tm.getSubscriberId();
		phoneBrand = Build.BRAND;
		phoneModel = Build.MODEL;
		os = Build.VERSION.RELEASE;
		try {
			// The installed package's versionCode; falls back to 0 if the package lookup fails.
			appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			appVersionCode = 0;
		}
	}

	/**
	 * Posts to the main looper so any thread may call it; the toast uses the application context
	 * and appears once the post runs.
	 */
	public static void showToast(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 关闭所有界面并注销
	 */
	public static void exitClient() {
		// Iterates over a copy so that changes made to activityList while screens finish do not
		// disturb the loop.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
		// The flag is cleared before logout, so a repeated exitClient reports the offline state
		// only once.
		if (MainActivity.isLogined) {
			MainActivity.isLogined = false;
			app.logout();
		}
	}

	/**
	 * 登录成功后启动心跳与位置服务
	 */
	public void login(String ip, int port) {
		// The heartbeat service receives the server ip and port as extras, and the location
		// service is started alongside it.
		Intent intent = new Intent(this, HeartBeatService.class);
		intent.putExtra(HeartBeatService.PARAM_KEY_LOGIN_IP, ip);
		intent.putExtra(HeartBeatService.PARAM_KEY_LOGIN_PORT, port);
		startService(intent);
		startLocationService();
	}

	/**
	 * 上报下线并停止服务
	 */
	public void logout() {
		// Sends state 0 using the static session fields, so address, port, sessionId and userId
		// must still hold the current session.
		DataProvider.logState(address, port, sessionId, userId, (byte) 0);
		stopService(new Intent(this, HeartBeatService.class));
		stopLocationService();
	}

	public void startLocationService() {
		startService(new Intent(this, LocationService.class));
	}

	public void stopLocationService() {
		stopService(new Intent(this, LocationService.class));
	}
}
