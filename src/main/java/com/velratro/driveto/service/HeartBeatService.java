/*
 * Keeps a session with a server alive. A background thread sends a heartbeat every interval, and a
 * missed or negative reply, an out-of-range notice or a missing IM address starts a relogin chain.
 * That chain runs reLogin, getLocation (waits for a first fix if there is none), getServer (asks
 * over HTTP for "host:port" if no login IP is set) and login. A successful login reply sends
 * registration to the IM server, and a successful registration restarts the heartbeat and the
 * location service. The field step marks the phase, so error broadcasts count only in their own
 * phase, and failures retry after 10 seconds through delayReLogin.
 */
package com.velratro.driveto.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;

import com.baidu.mapapi.LocationListener;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsgLoginHeartBeatReply;
import com.velratro.driveto.protocol.IMMsgLoginReply;
import com.velratro.driveto.protocol.IMMsgRegToIMServerReply;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.provider.HeartBeatProvider;
import com.velratro.driveto.provider.HttpClientAdapter;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.LogHelper;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class HeartBeatService extends Service {

	private HeartBeatProvider heartBeatProvider;
	/**
	 * Sleep between heartbeats in milliseconds; onStartCommand replaces it from its extra, falling
	 * back to 30000.
	 */
	private long intervalTime = INTERVAL_DEFAULT;
	private static final long INTERVAL_DEFAULT = 30 * 1000l;
	private Thread heartBeatThread;
	/**
	 * Loop condition of HeartBeatThread; cleared by stopHeartBeat and showLogoutDialog, set again
	 * by startHeartBeat.
	 */
	private boolean isRunning = true;
	/**
	 * True while a delayed relogin is pending, so repeated failures within the 10-second wait
	 * schedule just one retry.
	 */
	private boolean readyLogin = false;

	public static final String PARAM_KEY_TIME_INTERVAL = "time_interval";
	public static final String PARAM_KEY_LOGIN_IP = "login_ip";
	public static final String PARAM_KEY_LOGIN_PORT = "login_port";

	/**
	 * When null, getServer fetches the address over HTTP before login; once set, later relogins
	 * reuse it.
	 */
	private String loginIp;
	private int loginPort;

	private boolean alreadyShowDialog = false;
	/**
	 * Consecutive heartbeat errors seen while step is 0; any other status, and startHeartBeat,
	 * reset it.
	 */
	private int noReplyCount = 0;

	/**
	 * Type and subtype of the network last seen, -1 until one is known; networkIsChange compares
	 * against and updates them.
	 */
	private int currentNetworkType = -1;
	private int currentNetworkSubType = -1;

	// 登陆，注册，心跳标志
	private int step = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LogHelper.addLog("----------HeartBeatService.onCreate!------------");
		super.onCreate();
		heartBeatProvider = HeartBeatProvider.getInstance();
		// Each receiver registered here is unregistered in onDestroy; Android throws
		// IllegalArgumentException when unregistering one that is not registered, so both lists
		// must stay in step.
		registerReceiver(this.posNoServiceNotifyReceiver,
				IMMsgReceiver
						.makeIntentFilter(IMCommand.IM_PosNoServiceNotify));
		registerReceiver(this.networkChangeReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		registerHeartReceiver();
		registerLoginReceiver();
		registerRegImServerReceiver();
		// 获取当前网络类型
		NetworkInfo networkInfo = getActiveNetwork(this);
		if (networkInfo != null) {
			currentNetworkType = networkInfo.getType();
			currentNetworkSubType = networkInfo.getSubtype();
		}
	}

	@Override
	public void onDestroy() {
		LogHelper.addLog("----------HeartBeatService.onDestroy!------------");
		// The heartbeat thread is stopped before the receivers it feeds are removed.
		stopHeartBeat();
		unregisterReceiver(this.posNoServiceNotifyReceiver);
		unregisterReceiver(this.networkChangeReceiver);
		unregisterHeartReceiver();
		unregisterLoginReceiver();
		unregisterRegImServerReceiver();
		super.onDestroy();
	}

	private void registerHeartReceiver() {
		registerReceiver(
				this.heartBeatReceiver,
				IMMsgReceiver
						.makeIntentFilter(
								IMCommand.IM_LoginHeartBeat,
								IMCommand.IM_LoginHeartBeatReply));
	}

	private void unregisterHeartReceiver() {
		unregisterReceiver(this.heartBeatReceiver);
	}

	private void registerLoginReceiver() {
		registerReceiver(
				this.LoginImMsgReceiver,
				IMMsgReceiver.makeIntentFilter(
						IMCommand.IM_Login,
						IMCommand.IM_LoginReply));
	}

	private void unregisterLoginReceiver() {
		unregisterReceiver(this.LoginImMsgReceiver);
	}

	private void registerRegImServerReceiver() {
		registerReceiver(
				this.RegToImServerImMsgReceiver,
				IMMsgReceiver
						.makeIntentFilter(
								IMCommand.IM_RegToIMServer,
								IMCommand.IM_RegToIMServerReply));
	}

	private void unregisterRegImServerReceiver() {
		unregisterReceiver(this.RegToImServerImMsgReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogHelper.addLog("----------HeartBeatService.onStartCommand!------------");
		if (intent != null) {
			// An absent interval extra gives 30000 ms and an absent port gives 0; with a null
			// intent the previous values are kept.
			intervalTime = intent.getLongExtra(PARAM_KEY_TIME_INTERVAL,
					INTERVAL_DEFAULT);
			loginIp = intent.getStringExtra(PARAM_KEY_LOGIN_IP);
			loginPort = intent.getIntExtra(PARAM_KEY_LOGIN_PORT, 0);
		}

		// Runs on every start command, so each one resets the step, counters and dialog flag even
		// if the thread is already looping.
		startHeartBeat();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Setting step to 0 makes heartbeat timeouts count, again from 0. A new thread starts only when
	 * none is alive, so repeated starts never run two loops.
	 */
	private void startHeartBeat() {
		this.alreadyShowDialog = false;
		this.isRunning = true;
		this.step = 0;
		this.noReplyCount = 0;
		if (heartBeatThread == null || !heartBeatThread.isAlive()) {
			heartBeatThread = new HeartBeatThread();
			heartBeatThread.start();
		}
	}

	/**
	 * isRunning is cleared before the interrupt. The interrupted sleep is caught, and the loop then
	 * sees false and exits.
	 */
	private void stopHeartBeat() {
		if (heartBeatThread != null && heartBeatThread.isAlive()) {
			isRunning = false;
			heartBeatThread.interrupt();
			heartBeatThread = null;
		}
	}

	/**
	 * Entry point of the relogin chain; it only ensures a location, and each later step is reached
	 * from the one before, partly through asynchronous callbacks.
	 */
	private void reLogin() {

		getLocation();
	}

	/**
	 * Does nothing while loginIp is null. Step becomes 1 before sending, so LoginImMsgReceiver
	 * acts on error broadcasts from here on; the position sent is the stored fix, which
	 * getLocation has made non-null on this path.
	 */
	private void login() {
		if (loginIp != null) {
			LogHelper
					.addLog("----------------------relogin------------------------");
			step = 1;
			DataProvider.login(loginIp, loginPort,
					(byte) DriveToApplication.role,
					DriveToApplication.myLocation.getLatitude(),
					DriveToApplication.myLocation.getLongitude(),
					DriveToApplication.appVersionCode, (byte) 0, 1,
					DriveToApplication.phoneBrand,
					DriveToApplication.phoneModel);

		}
	}

	private void getLocation() {
		if (DriveToApplication.myLocation == null) {
			LogHelper.addLog("----------reget location-------------------");
			DriveToApplication.app.mBMapMan.getLocationManager()
					.requestLocationUpdates(new LocationListener() {
						@Override
						public void onLocationChanged(Location paramLocation) {
							if (paramLocation != null) {
								DriveToApplication.myLocation = paramLocation;
								DriveToApplication.app.mBMapMan
										.getLocationManager().removeUpdates(
												this);
								DriveToApplication.app.mBMapMan.stop();
								getServer();
							}
						}
					});
			DriveToApplication.app.mBMapMan.start();

		} else {
			getServer();
		}
	}

	private void getServer() {
		// A null or empty reply schedules a retry through delayReLogin instead of logging in.
		if (loginIp == null) {
			LogHelper
					.addLog("------------------reget ip-----------------------");
			HttpClientAdapter.Server(new CallBack() {
				@Override
				public void onFinished(String result) {
					if (result != null && !"".equals(result)) {
						int idx = result.indexOf(':');
						try {
							loginIp = result.substring(0, idx);
							loginPort = Integer.parseInt(result
									.substring(idx + 1));
						} catch (Exception e) {
							e.printStackTrace();
						}

						login();
					} else {
						delayReLogin();
					}
				}

			});
		} else {
			login();
		}
	}

	/**
	 * readyLogin is cleared inside the task before reLogin runs, so a failure in that retry can
	 * schedule the next one; each call that passes the guard creates its own Timer.
	 */
	private void delayReLogin() {
		if (!readyLogin) {
			readyLogin = true;
			TimerTask task = new TimerTask() {
				public void run() {
					readyLogin = false;
					reLogin();
				}
			};

			Timer timer = new Timer();
			timer.schedule(task, 10 * 1000);
		}
	}

	/**
	 * Sends a heartbeat, then sleeps; an interrupt during the sleep is caught and the loop
	 * re-checks isRunning, which stopHeartBeat has cleared.
	 */
	class HeartBeatThread extends Thread {
		@Override
		public void run() {
			while (isRunning) {
				try {
					// With no IM address there is no session to keep alive. stopHeartBeat here
					// interrupts this thread itself, so the heartbeat below is still sent, then
					// the sleep throws at once and the loop ends.
					if (DriveToApplication.address == null) {
						LogHelper
								.addLog("----------------------heart beat ip is null----------------");
						DriveToApplication.app.stopLocationService();
						reLogin();
						stopHeartBeat();
					}
					heartBeatProvider.sendHeartBeat();
					sleep(HeartBeatService.this.intervalTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	IMMsgReceiver heartBeatReceiver = new IMMsgReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int result = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
			// The error status, also the default when the extra is missing, means no reply. A
			// timeout counts only while step is 0, that is while no login is under way.
			if (result == IMMsgReceiver.RECEIVER_STATUS_ERROR) {
				if (step == 0) {
					noReplyCount++;
					// 心跳请求没回应3次，立即登录
					if (noReplyCount >= 3) {
						// On the third error in a row at step 0 (counts 1, 2, 3) the heartbeat is
						// stopped before relogin, so no heartbeats go out while it runs.
						stopHeartBeat();
						DriveToApplication.app.stopLocationService();
						reLogin();
					}
				}
			} else {
				// Any non-error status counts as a reply and ends the run of timeouts.
				noReplyCount = 0;
				IMMsgLoginHeartBeatReply imMsgHeartBeatReply = (IMMsgLoginHeartBeatReply) intent
						.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
				// A return byte of 1 means the session is alive; 0 starts the same
				// stop-and-relogin as three timeouts; other values are ignored.
				if (imMsgHeartBeatReply.getReturnByte() == 1) {
					LogHelper
							.addLog("----------It's alive!------------");
				} else if (imMsgHeartBeatReply.getReturnByte() == 0) {
					stopHeartBeat();
					DriveToApplication.app.stopLocationService();
					reLogin();
				}
			}
		}
	};

	IMMsgReceiver posNoServiceNotifyReceiver = new IMMsgReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
			// Only a finished status acts; on it the heartbeat and location updates stop, the user
			// is told through a toast and the log, and relogin starts.
			if (action == IMMsgReceiver.RECEIVER_STATUS_FINISHED) {
				stopHeartBeat();
				DriveToApplication.app.stopLocationService();
				showToast("您当前的位置已经超过我们的服务范围，正在为您重新登录");
				LogHelper.addLog("您当前的位置已经超过我们的服务范围，正在为您重新登录");
				reLogin();
			}
		}
	};

	IMMsgReceiver LoginImMsgReceiver = new IMMsgReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int result = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
			// On a reply with res 1, the ids are stored. An empty converted address keeps the
			// previous address and port.
			if (result == IMMsgReceiver.RECEIVER_STATUS_FINISHED) {
				IMMsgLoginReply imMsgLoginReply = (IMMsgLoginReply) intent
						.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
				if (imMsgLoginReply.getRes() == 1) {
					DriveToApplication.userId = imMsgLoginReply.getUserId();
					DriveToApplication.imId = imMsgLoginReply.getImId();
					// The server gives its IM address as an int, turned into a string by
					// Common.ipInt2String.
					int addressInt = imMsgLoginReply.getAddress();
					String address = Common.ipInt2String(addressInt);
					if (address != null && !address.equals("")) {
						DriveToApplication.address = address;
						DriveToApplication.port = imMsgLoginReply.getPort();
					}

					// 延迟1.5秒后再注册到im服务器
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Registration uses the stored address and port, which keep their previous
					// values when the reply's address was empty.
					DataProvider.regToIMServer(DriveToApplication.address,
							DriveToApplication.port, DriveToApplication.userId,
							(byte) DriveToApplication.role,
							DriveToApplication.myLocation.getLatitude(),
							DriveToApplication.myLocation.getLongitude(),
							DriveToApplication.imId, (byte) 1);
					// Set after sending, so RegToImServerImMsgReceiver acts on error broadcasts
					// from now on.
					step = 2;
				} else {
					LogHelper.addLog("登陆失败,res:" + imMsgLoginReply.getRes());
					delayReLogin();
				}

			} else {
				// Errors count only at step 1, so login error broadcasts arriving in another phase
				// are ignored; an absent error code is logged as 0.
				if (step == 1) {
					int code = intent.getIntExtra(IMMsgReceiver.RECEIVER_ERROR_CODE, 0);
					LogHelper.addLog("登陆失败,code:" + code);
					delayReLogin();
				}
			}
		}
	};

	IMMsgReceiver RegToImServerImMsgReceiver = new IMMsgReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int result = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
			// On res 1 the session id is stored and startHeartBeat sets step back to 0, so
			// heartbeat timeouts count again; res 0 does nothing and any other res retries after
			// the delay.
			if (result == IMMsgReceiver.RECEIVER_STATUS_FINISHED) {
				IMMsgRegToIMServerReply imMsgRegToIMServerReply = (IMMsgRegToIMServerReply) intent
						.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
				if (imMsgRegToIMServerReply.getRes() == 1) {
					DriveToApplication.sessionId = imMsgRegToIMServerReply
							.getsId();
					startHeartBeat();
					DriveToApplication.app.startLocationService();
				} else if (imMsgRegToIMServerReply.getRes() == 0) {

				} else {
					LogHelper.addLog("注册失败,res:"
							+ imMsgRegToIMServerReply.getRes());
					delayReLogin();
				}

			} else {
				// As with login, registration errors count only at step 2.
				if (step == 2) {
					int code = intent.getIntExtra(IMMsgReceiver.RECEIVER_ERROR_CODE, 0);
					LogHelper.addLog("注册失败,code:" + code);
					delayReLogin();
				}
			}
		}
	};

	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

				// Sends a heartbeat at once when the network type or subtype changed, instead of
				// waiting out the interval.
				if (HeartBeatService.this.networkIsChange(context)) {

					heartBeatProvider.sendHeartBeat();
				}
			}
		}
	};

	// 判断网络是否发生改变
	private boolean networkIsChange(Context context) {
		NetworkInfo networkInfo = getActiveNetwork(context);
		// With no active network this returns false and keeps the stored values, so a return to
		// the same network type is not a change. Moving from Wi-Fi to mobile changes the type; a
		// mobile subtype change with the same type also returns true.
		if (networkInfo != null) {
			int type = networkInfo.getType();
			int subtype = networkInfo.getSubtype();
			if (type != currentNetworkType) {
				currentNetworkType = type;
				currentNetworkSubType = subtype;
				return true;
			} else if (subtype != currentNetworkSubType) {
				currentNetworkSubType = subtype;
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取活动的网络连接
	 */
	private NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager mConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when there is no active network; both callers check for it.
		return mConnMgr.getActiveNetworkInfo();
	}

	private void showToast(String text) {
		LogHelper.addLog(text);
		DriveToApplication.showToast(text);
	}

	private void showLogoutDialog(final String msg) {
		// Clearing isRunning ends the heartbeat loop after its current pass; alreadyShowDialog
		// allows one dialog at a time until OK is pressed, and OK starts relogin.
		isRunning = false;
		if (alreadyShowDialog == false) {
			alreadyShowDialog = true;
			// Posted to the main looper because a dialog must be built and shown on the UI thread,
			// whatever thread calls this.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder b = new AlertDialog.Builder(
							getApplicationContext());
					b.setTitle("掉线啦");
					b.setMessage(msg);
					b.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									alreadyShowDialog = false;
									reLogin();
								}
							});
					AlertDialog dialog = b.create();
					// Built from the application context rather than an activity, so it needs a
					// system alert window type to be shown.
					dialog.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
		}

	}
}
