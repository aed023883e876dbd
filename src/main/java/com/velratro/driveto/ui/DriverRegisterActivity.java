/*
 * Runs the driver sign-up and first-login screen. Submit checks the phone number and a one- or
 * two-character name. If app.isReg is set it logs in at once; otherwise it fetches an SMS gateway,
 * posts the registration and, when the server asks, texts the gateway and polls CheckRegist every
 * 3 s through MyCount. Login is a chain: a location fix (20 s limit) when none is held, then the
 * login server address, the login request (step 1) and IM-server registration (step 2). Each
 * request waits on a broadcast reply under a 15 s Timer, and failed replies are retried through
 * delayReLogin up to five times.
 */
package com.velratro.driveto.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.LocationListener;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.entity.RegisterReturn;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsgLoginReply;
import com.velratro.driveto.protocol.IMMsgRegToIMServerReply;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.provider.HttpClientAdapter;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.JSONUtils;
import com.velratro.driveto.util.LogHelper;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机注册页面Activity
 */
public class DriverRegisterActivity extends BaseActivity {
	/**
	 * Retries allowed after failed login or IM-registration replies; on the sixth failure the user
	 * gets a network toast and the counter returns to 0.
	 */
	private static final int MAX_RELOGIN_COUNT = 5;
	private Button nav_btn1, btn_submit;
	private TextView txvTitle, edit_phone_number, edit_name;
	private Context context;
	public static DriveToApplication app = null;
	private static int requestCount = 20;// 倒计时内校验的次数
	/**
	 * Static, so the poll count is shared by every instance of this screen; RegistPhone resets it
	 * to 0 whenever polling starts.
	 */
	private static int requestNext = 0;// 当前第n次校验
	/**
	 * Static as well; onDestroy cancels it so polling does not go on after the screen is gone.
	 */
	private static MyCount count = null;// 倒计时对象

	private ProgressDialog progressDialog;
	private Intent loginIntent;
	private int loginPort;
	private double lat, lon;
	/**
	 * Holds the one pending timeout (location, login or IM registration); scheduleTimerTask
	 * replaces it and cancelTimer clears it, so at most one of these timeouts is live.
	 */
	private Timer timer;

	LocationListener mLocationListener = null;
	private ProgressDialog dialog = null;
	/**
	 * Set while a retry is queued, so several failed replies in a row schedule only one delayed
	 * doLogin.
	 */
	private boolean readyLogin = false;
	private int reLoginCount = 0;

	/**
	 * 0 means no login pending, 1 waiting for the login reply, 2 waiting for the IM-server
	 * registration reply; each receiver acts only in its own step.
	 */
	private int step = 0;
	private String loginIp = null;
	/**
	 * Once a fix is stored this stays true, so later login attempts skip getLocation and go
	 * straight to getServer.
	 */
	private boolean hasLocation = false;
	
	private View.OnClickListener nav_btn1ClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	// 提交注册点击事件
	private View.OnClickListener btn_submitClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			String phoneNo = edit_phone_number.getText().toString();
			String name = edit_name.getText().toString();

			// 校验手机号是否正确
			if (!Common.isMobileNum(phoneNo)) {
				edit_phone_number.setError("请输入正确的手机号");
				edit_phone_number.requestFocus();
			} else if (name.equals("")) {
				edit_name.setError("请输入您的称呼");
				edit_name.requestFocus();
			} else if (name.length() > 2) {
				edit_name.setError("称呼不能超过2个字");
				edit_name.requestFocus();
			} else {
				// A driver already marked registered skips the registration round-trip and goes
				// straight to login.
				if (app.isReg == true) {
					loginIntent = new Intent(DriverRegisterActivity.this, DriverMapActivity.class);
					startLogin();
				} else {
					// 显示加载进度条
					dialog = Common.showDialog(context, getResources().getString(
							R.string.registration_message));
					// 实施通讯网关查询
					msgGateway();
				}
			}
		}
	};
	
	private LocationListener locationListener = new LocationListener() {
		
		// Only the first non-null fix is used: it cancels the 20 s location timeout, updates are
		// removed and the map manager stopped before the chain goes on with getServer.
		public void onLocationChanged(Location location) {
			if (location != null) {
				cancelTimer();
				lat = location.getLatitude();
				lon = location.getLongitude();
				DriveToApplication.myLocation = location;
				hasLocation = true;
				
				DriveToApplication.app.mBMapMan.getLocationManager().removeUpdates(this);
				DriveToApplication.app.mBMapMan.stop();
				
				getServer();
			}
		}
	};
	
	//登录返回广播接收器
	IMMsgReceiver LoginImMsgReceiver = new IMMsgReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This receiver stays registered all the time the screen is resumed. The step check
			// drops replies that arrive when no login is pending, such as after a cancel or a
			// timeout reset step to 0. A handled reply, good or bad, stops the 15 s timeout, so its
			// toast can't show after the reply has been handled.
			if (step == 1) {
				cancelTimer();
				int status = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
				if (status == IMMsgReceiver.RECEIVER_STATUS_FINISHED) {
					Serializable obj = intent.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
					IMMsgLoginReply reply = (IMMsgLoginReply) obj;
					// Result code 1 is success; 2, 3 and 4 each get their own toast and any other
					// code a generic one, with no retry.
					if (reply.getRes() == 1) {
						DriveToApplication.userId = reply.getUserId();
						DriveToApplication.imId = reply.getImId();
						// The reply carries the IM server address as an int, converted by
						// Common.ipInt2String before regToIMServer uses it.
						int ipInt = reply.getAddress();
						DriveToApplication.address = Common.ipInt2String(ipInt);
						DriveToApplication.port = reply.getPort();
						try {
							// Blocks this onReceive for 1.5 s before step 2 starts.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						doRegIMServer();
					} else {
						dismissProgressDialog();
						byte res = reply.getRes();
						if (res == 2) {
							showToast("登陆失败，不在服务区！");
						} else if (res == 3) {
							showToast("您已被禁止登陆，请联系相关人员！");
						} else if (res == 4) {
							showToast("服务器繁忙，请稍后重试！");
						} else {
							showToast("登录失败，请稍后重试!");
						}
					}
				} else {
					// A status other than finished counts as a failed attempt and is retried after
					// 2 s via delayReLogin.
					if (reLoginCount < MAX_RELOGIN_COUNT) {
						reLoginCount++;
						delayReLogin();
					} else {
						dismissProgressDialog();
						showToast("网络不给力，请检查网络连接后重试！");
						reLoginCount = 0;
					}
				}
			}
		}
	};
	
	//注册到IMServer返回广播接收器
	IMMsgReceiver RegToImServerImMsgReceiver = new IMMsgReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a reply to doRegIMServer (step 2) is handled here, and only it stops the timeout.
			// Late replies after a reset are ignored.
			if (step == 2) {
				cancelTimer();
				int status = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
				if (status == IMMsgReceiver.RECEIVER_STATUS_FINISHED) {
					Serializable obj = intent.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
					IMMsgRegToIMServerReply reply = (IMMsgRegToIMServerReply) obj;
					if (reply.getRes() == 1) {
						DriveToApplication.sessionId = reply.getsId();
						MainActivity.isLogined = true;
						// The map screen starts before this one finishes, and app.login gets the
						// login server address that getServer parsed.
						startActivity(loginIntent);
						dismissProgressDialog();
						app.login(loginIp, loginPort);
						finish();
					} else {
						// A refused IM registration restarts the whole login from doLogin, not
						// just this step, and draws on the same retry budget.
						if (reLoginCount < MAX_RELOGIN_COUNT) {
							reLoginCount++;
							delayReLogin();
						} else {
							dismissProgressDialog();
							reLoginCount = 0;
							showToast("网络不给力,请检查网络连接后重试!");
						}
					}
				} else {
					if (reLoginCount < MAX_RELOGIN_COUNT) {
						reLoginCount++;
						delayReLogin();
					} else {
						dismissProgressDialog();
						reLoginCount = 0;
						showToast("网络不给力,请检查网络连接后重试!");
					}
				}
			}
		}
	};
	
	/**
	 * Timer tasks run on a background thread; posting toasts through this Handler shows them on
	 * the thread that created it.
	 */
	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			DriveToApplication.showToast((String) msg.obj);
		};
	};

	/**
	 * 时间内校验注册成功与否计时器
	 * 
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Each 3 s run ends with one CheckRegist call and then restarts the countdown. With
		 * requestCount 20, requestNext reaches 21 on the 21st finish; that call still queries the
		 * server, and then polling stops with a failure toast, so about 21 checks span roughly 63
		 * s.
		 */
		@Override
		public void onFinish() {// 计时完毕时触发
			requestNext++;
			System.out.println("requestNext:" + requestNext + "     requestCount:"
					+ requestCount);
			CheckRegist();
			if (requestCount < requestNext && count != null) {
				// 校验次数已用完，视为注册失败
				DriveToApplication.showToast("注册失败，请稍后尝试。");
				requestNext = 0;

				if (dialog != null) {
					// 取消掉加载注册进度条
					dialog.dismiss();
				}
				count.cancel();
			} else {
				if (count != null) {
					count.cancel();
					// Cancel then start runs the full 3 s countdown again.
					count.start();
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.driver_register);
		init();
	}

	public void init() {
		context = this;
		app = DriveToApplication.app;
		
		// 声明控件
		nav_btn1 = (Button) this.findViewById(R.id.nav_btn1);
		btn_submit = (Button) this.findViewById(R.id.btn_submit);
		txvTitle = (TextView) this.findViewById(R.id.txvTitle);

		edit_phone_number = (TextView) this.findViewById(R.id.edit_phone_number);
		edit_name = (TextView) this.findViewById(R.id.edit_name);

		txvTitle.setText("司机注册");
		nav_btn1.setText("返回");
		nav_btn1.setOnClickListener(nav_btn1ClickListener);
		btn_submit.setOnClickListener(btn_submitClickListener);
	}
	
	@Override
	protected void onDestroy() {
		// Polling ends with the screen.
		if (count != null) {
			count.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Once unregistered, with step at 0 and the timeout dropped, replies that arrive while the
		// screen is paused are not handled.
		unregisterReceiver(LoginImMsgReceiver);
		unregisterReceiver(RegToImServerImMsgReceiver);
		cancelTimer();
		step = 0;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Each receiver is filtered on the request and reply commands of its own stage.
		registerReceiver(LoginImMsgReceiver,
				IMMsgReceiver.makeIntentFilter(IMCommand.IM_Login, IMCommand.IM_LoginReply));
		registerReceiver(RegToImServerImMsgReceiver,
				IMMsgReceiver.makeIntentFilter(IMCommand.IM_RegToIMServer, IMCommand.IM_RegToIMServerReply));
		super.onResume();
	}

	// 注册手机号网络调用
	private void RegistPhone(String phoneNo, String name, String lat, String lon) {
		// Latitude and longitude arrive as empty strings from msgGateway. Return 1 means the phone
		// still has to be confirmed: an SMS goes to the gateway and a new 3 s MyCount starts
		// polling from requestNext 0. Return 2 means already registered, so the data is saved and
		// the success dialog shown; any other code just closes the progress dialog.
		HttpClientAdapter.RegistPhone(phoneNo, name, lat, lon,
				"0", new CallBack() {
					public void onFinished(String result) {
						if (result != null && !"".equals(result)) {
							JSONObject json = null;
							try {
								json = new JSONObject(result);
							} catch (JSONException e) {
								Log.e("registPhone_to_json", e.getMessage());
							}
							RegisterReturn ret = JSONUtils.jsonToBean(json,
									RegisterReturn.class);
							if (ret.getReturn() == 1) {
								sendSms();
								requestNext = 0;
								count = new MyCount(3000, 1000);
								count.start();
							} else if (ret.getReturn() == 2) {
								if (dialog != null) {
									dialog.dismiss();
								}
								Preferences.saveName(name);
								Preferences.savePhoneNo(ret.getPhoneNo());
								app.phoneNo = ret.getPhoneNo();
								Preferences.saveIsReg(true);
								app.isReg = true;

								loginIntent = new Intent(DriverRegisterActivity.this, DriverMapActivity.class);
								showRegSuccessAlert();
							} else {
								if (dialog != null) {
									dialog.dismiss();
								}
							}
						}
					}
				});
	}

	// 注册成功校验
	private void CheckRegist() {
		// Return 1 ends polling as a success and saves name and phone; return 2 ends it by opening
		// the failure screen with the typed number. Any other result leaves count running, so
		// MyCount asks again 3 s later.
		HttpClientAdapter.CheckRegist("0", new CallBack() {
					public void onFinished(String result) {
						if (result != null && !result.equals("")) {
							JSONObject json = null;
							try {
								json = new JSONObject(result);
							} catch (JSONException e) {
								Log.e("registPhone_to_json", e.getMessage());
							}
							RegisterReturn ret = JSONUtils.jsonToBean(json, RegisterReturn.class);
							if (ret.getReturn() == 1) {
								// 存储用户称呼和手机号。
								if (dialog != null) {
									// 取消掉加载注册进度条
									dialog.dismiss();
								}
								if (count != null) {
									// 取消时间计时器
									count.cancel();
								}

								String name = edit_name.getText().toString();
								Preferences.saveName(name);
								Preferences.savePhoneNo(ret.getPhoneNo());

								app.name = name;
								app.phoneNo = ret.getPhoneNo();

								//疑似重复存储。
								Preferences.saveName(edit_name.getText().toString());
								app.name = (edit_name.getText().toString());
								Preferences.saveIsReg(true);
								app.isReg = true;

								loginIntent = new Intent(DriverRegisterActivity.this, DriverMapActivity.class);
								showRegSuccessAlert();
							} else if (ret.getReturn() == 2) {
								// 取消加载注册进度条
								if (dialog != null) {
									dialog.dismiss();
								}
								if (count != null) {
									// 取消时间计时器
									count.cancel();
								}
								Intent it = new Intent(DriverRegisterActivity.this, DriverRegisterFailActivity.class);
								it.putExtra(DriverRegisterFailActivity.PARAM_KEY_PHONE_NUMBER, edit_phone_number.getText().toString());
								startActivity(it);
								finish();
							}
						}
					}
				});
	}
	
	/**
	 * 显示注册成功
	 */
	private void showRegSuccessAlert() {
		final float density = app.dm.density;

		AlertDialog.Builder b = new AlertDialog.Builder(context);
		SpannableString ss = new SpannableString("注册成功！\n\n驾到，一款让你发财致富的软件:)\n");
		// Span sizes are pixels scaled by screen density: the first five characters at 25 and
		// everything from index 6 at 18, e.g. 50 and 36 px at density 2. Index 5, the first
		// newline, gets no span.
		ss.setSpan(new TextAppearanceSpan("", 0, (int) (25 * density), null, null), 0, 5, 0);
		ss.setSpan(new TextAppearanceSpan("", 0, (int) (18 * density), null, null), 6, ss.length(), 0);

		TextView msgView = new TextView(context);
		msgView.setGravity(Gravity.CENTER);
		msgView.setText(ss);
		b.setView(msgView);

		b.setPositiveButton("   马上使用   ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button enters the same login chain used for drivers already registered;
				// loginIntent was set before this dialog was shown.
				startLogin();
			}
		});
		b.create().show();
	}
	
	/**
	 * 调用网关获取功能。
	 */
	private void msgGateway() {
		// A non-empty result is kept as app.gateway, the number sendSms texts later; an empty or
		// null result ends registration with a toast.
		HttpClientAdapter.msgGateway(new CallBack() {
			public void onFinished(String result) {
				if (result != null && !result.equals("")) {
					app.gateway = result;

					// 注册功能。
					String phoneNo = edit_phone_number.getText().toString();
					String name = edit_name.getText().toString();

					RegistPhone(phoneNo, name, "", "");
				} else {
					dialog.dismiss();
					DriveToApplication.showToast("注册失败，请稍后尝试。");
				}
			}
		});
	}

	/**
	 * 发送短信功能。
	 */
	public void sendSms() {
		// The message is the fixed prefix followed by app.imei, sent without sent or delivery
		// intents, so its outcome is not tracked here.
		if (!app.gateway.equals("")) {
			// 发送短信。
			String smsContent = "jd0" + app.imei;
			System.out.println(smsContent);
			SmsManager sms = SmsManager.getDefault();
			// 第一个字符串参数为电话号码，第二个为Service Center，通常为null，第三个为短信文字，
			// 第四个为短信状态返回intent，第五个为短信接受返回intent。
			sms.sendTextMessage(app.gateway, null, smsContent, null, null);
		}
	}

	private void getServer() {

		HttpClientAdapter.Server(new CallBack() {
			@Override
			public void onFinished(String result) {
				if (result != null && !"".equals(result)) {
					// The result is split at the first colon: "srv:9000" gives loginIp "srv" and
					// loginPort 9000. With no colon idx is -1 and substring throws into the catch;
					// a non-numeric port fails parseInt the same way.
					int idx = result.indexOf(':');
					try {
						loginIp = result.substring(0, idx);
						loginPort = Integer.parseInt(result.substring(idx + 1));
					} catch (Exception e) {
						e.printStackTrace();
						dismissProgressDialog();
						showToast("获取登录服务器地址出错，请稍后重试！");
						return;
					}
					doLogin();
				} else {
					dismissProgressDialog();
					showToast("不能获取到登录服务器地址，请稍后重试！");
				}
			}
		});
	}
	
	private void startLogin() {
		// setCancelable(true) lets Back cancel the login; the cancel listener resets step, drops
		// the timeout and stops location updates so nothing carries on.
		progressDialog = ProgressDialog.show(this, "", "登录中...");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				step = 0;
				// A cancelled login waits for no fix and no timeout.
				cancelTimer();
				DriveToApplication.app.mBMapMan.getLocationManager().removeUpdates(locationListener);
				DriveToApplication.app.mBMapMan.stop();
			}
		});

		if (hasLocation) {
			getServer();
		} else {
			getLocation();
		}
	}
	
	/**
	 * Cancelling first keeps just one timeout alive; a cancelled Timer cannot schedule again, so a
	 * new one is built each time.
	 */
	private void scheduleTimerTask(TimerTask task, long delay) {
		cancelTimer();
		timer = new Timer();
		timer.schedule(task, delay);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	private void doLogin() {
		// A login whose dialog was cancelled or closed goes no further, e.g. a queued retry.
		if (progressDialog == null || !progressDialog.isShowing()) {
			return;
		}
		// Setting step before sending lets LoginImMsgReceiver accept the reply; the 15 s task
		// dismisses the dialog, which also resets step to 0.
		step = 1;
		DataProvider.login(loginIp, loginPort, (byte) app.role, lat, lon,
				app.appVersionCode, (byte) 0, 1, app.phoneBrand, app.phoneModel);
		scheduleTimerTask(new TimerTask() {
			@Override
			public void run() {
				dismissProgressDialog();
				showToast("服务器响应超时，请稍后重试！");
			}
		}, 15000);
	}
	
	private void doRegIMServer() {
		// Step 2 routes the reply to RegToImServerImMsgReceiver, and the new timeout replaces the
		// login one, which the receiver has already cancelled.
		step = 2;
		DataProvider.regToIMServer(app.address, app.port, app.userId,
				(byte) app.role, lat, lon, app.imId, (byte) 1);
		scheduleTimerTask(new TimerTask() {
			@Override
			public void run() {
				dismissProgressDialog();
				showToast("服务器响应超时，请稍后重试！");
			}
		}, 15000);
	}
	
	private void getLocation() {
		// The 20 s timeout gives up on the fix and stops updates; an earlier fix cancels it in
		// onLocationChanged.
		DriveToApplication.app.mBMapMan.getLocationManager().requestLocationUpdates(
				locationListener);
		DriveToApplication.app.mBMapMan.start();
		scheduleTimerTask(new TimerTask() {
			@Override
			public void run() {
				dismissProgressDialog();
				showToast("不能获取到您的位置信息，请稍后重试！");
				DriveToApplication.app.mBMapMan.getLocationManager().removeUpdates(
						locationListener);
				DriveToApplication.app.mBMapMan.stop();
			}
		}, 20000);
	}
	
	private void dismissProgressDialog() {
		// step goes back to 0 only when a showing dialog is closed, so closing it ends whatever
		// stage is pending.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			step = 0;
		}
	}
	
	private void delayReLogin() {
		// The retry uses its own Timer rather than the timer field, so cancelTimer in the
		// receivers does not drop it; after 2 s it clears readyLogin and calls doLogin, which
		// stops if the dialog is no longer showing.
		if (!readyLogin) {
			readyLogin = true;
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					readyLogin = false;
					LogHelper.addLog("---------------reLogin " + reLoginCount + "-------------");
					doLogin();
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 2000);
		}
	}
	
	private void showToast(String msg) {
		// Callable from Timer threads and receivers alike; the text is shown when toastHandler
		// handles the message.
		Message message = new Message();
		message.obj = msg;
		toastHandler.sendMessage(message);
	}
}
