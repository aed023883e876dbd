/*
 * Registers a passenger's phone number through a chain of server callbacks. Submit checks the
 * number, msgGateway fetches an SMS gateway number, and RegistPhone asks the server to register.
 * When an SMS check is needed, sendSms texts the gateway and a MyCount timer calls CheckRegist
 * every two seconds until the server accepts, refuses, or the poll limit is passed. Success is
 * saved in Preferences and on the shared application object, then a dialog offers the map screen;
 * refusal hands over to PassengerRegisterFailActivity. All steps share the progress dialog, the
 * submit button, the timer and the poll counter.
 */
package com.velratro.driveto.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.LocationListener;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.entity.RegisterReturn;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.provider.HttpClientAdapter;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerRegisterActivity extends BaseActivity {
	/**
	 * Set from DriveToApplication.app in init; carries the gateway, imei, phoneNo, isReg and
	 * display metrics that the steps below read and write.
	 */
	public static DriveToApplication app = null;
	private Button nav_btn1, btn_submit;
	private TextView txvTitle, edit_name, edit_phone_number;
	LocationListener mLocationListener = null;
	/**
	 * Progress dialog shown from submit until a result arrives; each outcome below dismisses it.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Static, so the poll counter and timer outlive one instance; requestNext is reset to zero
	 * when polling starts and when the limit is passed; the timer is cancelled when the screen
	 * goes.
	 */
	private static int requestCount = 30, requestNext = 0;
	/**
	 * Timer of the current polling run, replaced each time RegistPhone receives 1; callers check
	 * it for null because it stays null until the first SMS check.
	 */
	private static MyCount count = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_register);
		init();
	}

	public void init() {
		app = DriveToApplication.app;
		nav_btn1 = (Button) findViewById(R.id.nav_btn1);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		txvTitle = (TextView) findViewById(R.id.txvTitle);
		edit_phone_number = (TextView) findViewById(R.id.edit_phone_number);

		txvTitle.setText("乘客注册");
		nav_btn1.setText("返回");
		nav_btn1.setOnClickListener(nav_btn1ClickListener);
		btn_submit.setOnClickListener(btn_submitClickListener);
	}

	private OnClickListener nav_btn1ClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private OnClickListener btn_submitClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// An invalid number only marks the field, so no request is sent and the button stays
			// clickable.
			String phoneNo = edit_phone_number.getText().toString();
			if (!Common.isMobileNum(phoneNo)) {

				edit_phone_number.setError("请输入正确的手机号");
				edit_phone_number.requestFocus();
			} else {
				dialog = Common.showDialog(PassengerRegisterActivity.this,
						getResources().getString(R.string.registration_message));
				// Blocks a second submit while a registration is running; it is re-enabled when
				// the registration is refused or polling gives up.
				btn_submit.setClickable(false);
				// Starts the chain; RegistPhone runs only after the gateway reply has been stored.
				msgGateway();
			}

		}
	};

	@Override
	protected void onDestroy() {
		if (count != null) {
			count.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Return 1 means an SMS check is still needed, so the SMS is sent and polling starts with a
	 * 2-second timer. Return 2 means the number is already registered and is saved straight away.
	 * Any other value closes the progress dialog and allows another submit.
	 */
	private void RegistPhone(String phoneNo, String name, String lat,
			String lon) {
		// Name, latitude and longitude are sent exactly as given, and msgGateway passes empty
		// strings for all three.
		HttpClientAdapter.RegistPhone(phoneNo, name, lat, lon, "1",
				new CallBack() {
					public void onFinished(String aResponse) {
						if (aResponse != null) {
							JSONObject json = null;
							try {
								json = new JSONObject(aResponse);
							} catch (JSONException e) {

								Log.e("registPhone_to_json", e.getMessage());
							}
							RegisterReturn ret = JSONUtils.jsonToBean(json,
									RegisterReturn.class);
							if (ret.getReturn() == 1) {
								sendSms();
								// Reset before the new timer starts, so the poll limit counts from
								// this attempt rather than from an earlier one.
								requestNext = 0;
								// 2000 ms total with 1000 ms ticks; onTick is empty, so each
								// onFinish is one poll about two seconds after the previous.
								count = new MyCount(2 * 1000, 1000);
								count.start();// 开始计时

							} else if (ret.getReturn() == 2) {
								if (dialog != null) {
									dialog.dismiss();
								}
								// Written to both Preferences and app, so later launches and the
								// running process agree that the user is registered.
								Preferences.savePhoneNo(ret.getPhoneNo());
								app.phoneNo = ret.getPhoneNo();
								Preferences.saveIsReg(true);
								app.isReg = true;
								showRegSuccessAlert();

							} else {
								if (dialog != null) {
									dialog.dismiss();
								}
								btn_submit.setClickable(true);
							}
						}

					}

				});
	}

	/**
	 * Polls the server for the SMS check's outcome: 1 saves the registration, 2 opens the refusal
	 * screen, and any other value or an empty reply does nothing, so the timer keeps polling.
	 */
	private void CheckRegist() {
		HttpClientAdapter.CheckRegist("1", new CallBack() {
			public void onFinished(String aResponse) {
				if (aResponse != null && !"".equals(aResponse)) {
					JSONObject json = null;
					try {
						json = new JSONObject(aResponse);
					} catch (JSONException e) {

						Log.e("registPhone_to_json", e.getMessage());
					}
					RegisterReturn ret = JSONUtils.jsonToBean(json,
							RegisterReturn.class);
					if (ret.getReturn() == 1) {
						if (dialog != null) {
							dialog.dismiss();
						}
						// Cancelling stops further polls and the give-up toast from firing after
						// success.
						if (count != null) {
							count.cancel();
						}
						Preferences.savePhoneNo(ret.getPhoneNo());
						app.phoneNo = ret.getPhoneNo();
						Preferences.saveIsReg(true);
						app.isReg = true;

						showRegSuccessAlert();

					} else if (ret.getReturn() == 2) {
						if (dialog != null) {
							dialog.dismiss();
						}
						if (count != null) {
							count.cancel();
						}
						// The refused number shown on the next screen comes from the server reply,
						// not from the input field; finish removes this screen so Back skips it.
						Intent it = new Intent(PassengerRegisterActivity.this,
								PassengerRegisterFailActivity.class);
						it.putExtra(PassengerRegisterFailActivity.PARAM_KEY_PHONE_NUMBER, ret.getPhoneNo());
						startActivity(it);
						finish();

					}
				}
			}

		});
	}

	private void showRegSuccessAlert() {

		// TextAppearanceSpan sizes are in pixels, so dp sizes are scaled by density; at density
		// 2.0 the headline is 50 px and the body 36 px.
		float density = app.dm.density;
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		SpannableString ss = new SpannableString("注册成功！\n\n恭喜您成为了驾到尊贵会员！\n");
		// Characters 0 to 3 are the headline; the span from 6 starts after the two newlines and
		// runs to the end.
		ss.setSpan(new TextAppearanceSpan("", 0, (int) (25 * density), null, null), 0, 4,
				0);
		ss.setSpan(new TextAppearanceSpan("", 0, (int) (18 * density), null, null), 6,
				ss.length(), 0);
		TextView msgView = new TextView(this);
		msgView.setGravity(Gravity.CENTER);
		msgView.setText(ss);
		b.setView(msgView);
		b.setPositiveButton("   立即叫车   ", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent it = new Intent(PassengerRegisterActivity.this,
						PassengerMapActivity.class);
				// CLEAR_TOP removes activities above an existing map screen instead of stacking
				// another copy.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				finish();

			}
		});
		b.create().show();
	}

	private void msgGateway() {
		HttpClientAdapter.msgGateway(new CallBack() {
			public void onFinished(String aResponse) {
				if (aResponse != null) {
					// Stored for sendSms, which texts this number.
					app.gateway = aResponse;
					// The field is read again when the reply arrives, so a change made meanwhile
					// is what gets registered.
					String phoneNo = edit_phone_number.getText().toString();
					RegistPhone(phoneNo, "", "", "");

				} else {
					dialog.dismiss();
					btn_submit.setClickable(true);
				}
			}
		});
	}

	/**
	 * 发送短信
	 */
	public void sendSms() {

		// With no gateway number no SMS is sent, and polling still runs.
		if (!app.gateway.equals("")) {
			// The message is the fixed prefix followed by app.imei.
			String smsContent = "jd1" + app.imei;
			SmsManager sms = SmsManager.getDefault(); // 使用默认的短信管理器
			sms.sendTextMessage(app.gateway, null, smsContent, null, null);
		}

	}

	// 定时查询注册结果，超过次数则提示失败
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Counts every expiry: the 1st expiry gives 1 and the 31st gives 31, which passes
			// requestCount 30, so at most 31 checks are sent, about 62 seconds in all.
			requestNext++;
			System.out.println("requestNext:" + requestNext
					+ "     requestCount:" + requestCount);
			CheckRegist();
			// The check for this expiry has already been sent above, before the limit is tested.
			if (requestCount < requestNext && count != null) {
				DriveToApplication.showToast("注册失败，请稍后尝试。");
				requestNext = 0;
				if (dialog != null) {
					dialog.dismiss();
				}
				count.cancel();
				btn_submit.setClickable(true);
			} else {
				if (count != null) {
					// cancel then start reruns the same 2-second countdown, which gives the next
					// poll.
					count.cancel();
					count.start();

				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

	}

}
