/*
 * Changes the user's phone number through a server round trip confirmed by an SMS sent from the
 * device. Save first fetches the gateway number (msgGateway), then registers the typed number
 * (modifyPhone). If the server returns 1, sendSms texts the gateway and a MyCount timer polls
 * CheckRegist every 3 seconds until the reply is 1 (number stored, screen closed), 2 (mismatch
 * reported), or the attempt limit is passed. The code button separately asks DataProvider.sendMsg
 * for a message and runs a 30-second countdown whose ticks come from mThread through mHandler.
 * count, requestCount, requestNext and myCount are static, so every instance of this screen shares
 * them.
 */
package com.velratro.driveto.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.entity.RegisterReturn;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.provider.HttpClientAdapter;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.JSONUtils;
import com.velratro.driveto.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyTelActivity extends BaseActivity {

	private TextView txvTitle;
	private TextView txvTime;
	private Button btnMain;
	private Button btnSave;
	private ImageButton btnCode;
	private EditText edtTel;
	private EditText edtPwd;
	private LinearLayout layoutCode;
	private LinearLayout layoutInfo;
	private boolean flag;
	private static int count = 30;
	private static int requestCount = 20;
	/**
	 * requestNext counts finished poll rounds; polling stops once it exceeds requestCount, which
	 * with 20 means on the 21st round.
	 */
	private static int requestNext = 0;
	private static MyCount myCount = null;
	private ProgressDialog dialog = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.modify_tel);
		DriveToApplication.activityList.add(this);
		init();
	}

	@Override
	protected void onDestroy() {
		// The countdown and the polling end with the screen.
		flag = false;
		if (myCount != null) {
			myCount.cancel();
		}
		super.onDestroy();
	}

	private void init() {
		txvTitle = (TextView) findViewById(R.id.txvTitle);
		txvTitle.setText("修改我的手机");
		txvTime = (TextView) findViewById(R.id.txvTime);
		btnMain = (Button) findViewById(R.id.nav_btn1);
		btnMain.setText("返回");
		btnMain.setOnClickListener(btnMainClickListener);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setText("确定");
		btnSave.setOnClickListener(btnSaveClickListener);
		edtTel = (EditText) findViewById(R.id.edtTel);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		btnCode = (ImageButton) findViewById(R.id.btnCode);
		btnCode.setOnClickListener(btnCodeClickListener);
		layoutCode = (LinearLayout) findViewById(R.id.layoutCode);
		layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);
		edtTel.setText(Preferences.getPhoneNo());
	}

	private View.OnClickListener btnMainClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tel = edtTel.getText().toString();
			String pwd = edtPwd.getText().toString();
			if (!Common.isMobileNum(tel)) {
				edtTel.setError("手机号码不正确");
				edtTel.requestFocus();
			} else {
				dialog = Common.showDialog(ModifyTelActivity.this, "请稍候...");
				msgGateway();
			}
		}
	};

	/**
	 * The handler is created on the main thread, so these view updates run there even though
	 * mThread sends the messages. At 0 it re-enables the code button, stops the loop, swaps
	 * layoutCode back in and resets count to 30; otherwise it shows the remaining seconds.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (count == 0) {
				btnCode.setClickable(true);
				flag = false;
				txvTime.setText("");
				layoutCode.setVisibility(View.VISIBLE);
				layoutInfo.setVisibility(View.GONE);
				count = 30;
			} else {
				txvTime.setText(String.valueOf(count));
			}
		};
	};

	private View.OnClickListener btnCodeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tel = edtTel.getText().toString().trim();
			if (Common.isMobileNum(tel)) {
				btnCode.setClickable(false);
				// flag keeps mThread looping; the handler clears it when count reaches 0, and so
				// does leaving the screen. Each countdown starts from 30.
				flag = true;
				count = 30;
				layoutInfo.setVisibility(View.VISIBLE);
				layoutCode.setVisibility(View.GONE);
				new mThread().start();
				DataProvider.sendMsg(tel, 1, new CallBack() {
					@Override
					public void onFinished(String content) {
						LogHelper.addLog(content);
						if (content == null || content.equals("")) {
							DriveToApplication.showToast("获取密码失败!");
						} else {
							try {
								JSONObject json = new JSONObject(content);
								int returnFlag = json.getInt("Status");
								// Only statuses 400 and 703 produce a message; any other status is
								// silent, and a reply with no Status key throws and is only logged
								// below.
								switch (returnFlag) {
								case 400:
									DriveToApplication.showToast("获取密码失败!");
									break;
								case 703:
									DriveToApplication.showToast("短信验证失败!");
									break;
								}
							} catch (JSONException e) {
								LogHelper.addLog("SendMsgCallBack json error : " + e.getMessage());
							}
						}
					}
				});
			} else {
				edtTel.setError("请输入正确的手机号");
				edtTel.requestFocus();
			}
		}
	};

	private class mThread extends Thread {
		@Override
		public void run() {
			// Each pass posts the current value, waits one second, then decrements, so the label
			// shows 30 down to 1 and the message sent when count is 0 ends the countdown about 30
			// seconds after the click.
			while (flag) {
				try {
					mHandler.sendEmptyMessage(0);
					Thread.sleep(1000);
					count--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void modifyPhone(final String tel) {
		HttpClientAdapter.RegistPhone(tel, new CallBack() {
			public void onFinished(String content) {
				LogHelper.addLog(content);
				if (content == null || content.equals("")) {
					dialog.dismiss();
					DriveToApplication.showToast("修改失败!");
				} else {
					try {
						JSONObject json = new JSONObject(content);
						RegisterReturn ret = JSONUtils.jsonToBean(json,
								RegisterReturn.class);
						// On 1 the dialog stays up: it is closed later by CheckRegist or by the
						// give-up branch in MyCount. requestNext restarts at 0 so each attempt
						// gets its full set of polls.
						if (ret.getReturn() == 1) {
							sendSms();
							requestNext = 0;
							// 3000 ms total with a 1000 ms interval; onTick does nothing, so only
							// the finish after 3 seconds matters.
							myCount = new MyCount(3000, 1000, tel);
							myCount.start();
						} else {
							dialog.dismiss();
							DriveToApplication.showToast("修改失败!");
						}
					} catch (JSONException e) {
						LogHelper.addLog("ModifyTelCallBack json error : " + e.getMessage());
						dialog.dismiss();
						DriveToApplication.showToast("修改失败!");
					}
				}
			}

		});
	}

	public void sendSms() {
		// Nothing is sent while the gateway is empty. The text is a fixed prefix followed by the
		// device IMEI, sent with no sent or delivery callbacks.
		if (!DriveToApplication.gateway.equals("")) {
			String smsContent = "jd0" + DriveToApplication.imei;
			System.out.println(smsContent);
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(DriveToApplication.gateway, null, smsContent,
					null, null);
		}
	}

	private void msgGateway() {
		HttpClientAdapter.msgGateway(new CallBack() {
			@Override
			public void onFinished(String content) {
				// A null reply closes the dialog with no toast. Otherwise the whole body becomes
				// the gateway number, and the phone field is read again at this point, not when
				// Save was pressed.
				if (content == null) {
					dialog.dismiss();
				} else {
					DriveToApplication.gateway = content;
					String phoneNo = edtTel.getText().toString();
					modifyPhone(phoneNo);
				}
			}
		});
	}

	private void CheckRegist(final String tel) {
		// The request always carries "2"; tel is used only to store the number on success. A null
		// reply, or a return value other than 1 or 2, leaves polling running.
		HttpClientAdapter.CheckRegist("2", new CallBack() {
			public void onFinished(String contentString) {
				if (contentString != null) {
					JSONObject returnJson = null;
					try {
						returnJson = new JSONObject(contentString);
					} catch (JSONException e) {
						Log.e("registPhone_to_json", e.getMessage());
					}

					RegisterReturn ret = JSONUtils.jsonToBean(returnJson,
							RegisterReturn.class);
					if (ret.getReturn() == 1) {

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						if (myCount != null) {
							myCount.cancel();
						}
						DriveToApplication.phoneNo = tel;
						Preferences.savePhoneNo(tel);
						DriveToApplication.showToast("修改成功!");
						finish();
					} else if (ret.getReturn() == 2) {
						if (dialog != null) {
							dialog.dismiss();
						}
						if (myCount != null) {
							myCount.cancel();
						}
						DriveToApplication.showToast("修改失败!本手机号码跟跟填写的手机号码不一致.");
					}
				}
			}
		});
	}

	class MyCount extends CountDownTimer {

		private String tel;

		public MyCount(long millisInFuture, long countDownInterval, String tel) {
			super(millisInFuture, countDownInterval);
			this.tel = tel;
		}

		@Override
		public void onFinish() {
			// Trace with requestCount 20: rounds 1 to 20 call CheckRegist and restart the timer;
			// round 21 still calls CheckRegist, then gives up, so at most 21 checks over about 63
			// seconds.
			requestNext++;
			System.out.println("requestNext:" + requestNext
					+ "     requestCount:" + requestCount);
			CheckRegist(tel);
			if (requestCount < requestNext && myCount != null) {
				DriveToApplication.showToast("修改失败，请稍后尝试。");
				requestNext = 0;
				if (dialog != null) {
					dialog.dismiss();
				}
				myCount.cancel();
			} else if (myCount != null) {
				// Calling cancel then start rearms the same timer for another 3 seconds.
				myCount.cancel();
				myCount.start();
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
