/*
 * Shows the "my information" settings screen: init binds the views, shows either the driver or the
 * passenger section according to DriveToApplication.role, and attaches listeners that open the
 * name, phone, duty and wallet screens. onResume reloads the phone number, and for role 0 the
 * name, from Preferences each time the screen comes back to the front. The update row stores a
 * progress dialog in progressDialog and then asks the server for a version status. The callback
 * from that request dismisses the dialog and reports the result.
 */
package com.velratro.driveto.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomAppUpdateDialog;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.provider.HttpClientAdapter;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 *
 */
public class SettingActivity extends BaseActivity {

	/**
	 * Assigned in init before any listener can fire; the listeners use it as the context for their
	 * Intents and dialogs.
	 */
	private Context mContext;
	
	private Button btnMain;
	private ImageButton btnExit;
	
	private TextView txvTitle;
	private TextView txvTelDrvier;
	private TextView txvTelPassenger;
	private LinearLayout layoutDriver;
	private LinearLayout layoutPassenger;
	private RelativeLayout layoutName;
	private RelativeLayout layoutTel;
	
	private RelativeLayout layoutDuty;
	private TextView txvUrl;
	private TextView txvName;
	private RelativeLayout layoutUpdate;
	private RelativeLayout layoutWallet;
	
	/**
	 * Shared between the update row's listener, which creates it, and the checkAppUpdate callback,
	 * which dismisses it.
	 */
	private ProgressDialog progressDialog;
	
	private OnClickListener btnMainClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener layoutNameClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext,ModifyNameActivity.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener layoutTelClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext,ModifyTelActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Opens the same phone-edit screen as the layoutTel row; it is attached to the passenger
	 * section that is shown for role 1.
	 */
	private OnClickListener layoutPassengerClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext,ModifyTelActivity.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener layoutDutyClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext,DutyActivity.class);
			startActivity(intent);
		}
		
	};
	
	private OnClickListener layoutWalletClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = null;
			// 已完成信息设置，跳转“我的钱包”界面，否则跳转“设置银行账号”界面。
			if(DriveToApplication.setBank){
				intent = new Intent(mContext,WalletActivity.class);
			}else{
				intent = new Intent(mContext,SetBankActivity.class);
			}
			startActivity(intent);
		}
	};
	
	/**
	 * 面板退出按钮。
	 */
	private OnClickListener btnExitClickListener = new OnClickListener(){		
		@Override
		public void onClick(View v) {
			DriveToApplication.exitClient();
		}
	};
	
	/**
	 * 版本更新。
	 */
	private OnClickListener layoutUpdateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog must be assigned before checkAppUpdate runs, because the callback calls
			// dismiss on it without a null check.
			progressDialog = Common.showDialog(mContext, "正在检测当前版本...");
			checkAppUpdate();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.setting);
		DriveToApplication.activityList.add(this);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void init(){
		// Must come first, since every listener attached below builds its Intent or dialog from
		// mContext.
		mContext = this;
		
		txvTitle = (TextView)findViewById(R.id.txvTitle);
		txvTitle.setText("我的信息");
		btnMain = (Button) findViewById(R.id.nav_btn1);
		btnMain.setText("返回");
		btnMain.setOnClickListener(btnMainClickListener);
		
		txvTelDrvier = (TextView)findViewById(R.id.txvTelDrvier);
		txvTelPassenger = (TextView)findViewById(R.id.txvTelPassenger);
		
		layoutDriver = (LinearLayout)findViewById(R.id.layoutDriver);
		layoutPassenger = (LinearLayout)findViewById(R.id.layoutPassenger);
		layoutPassenger.setOnClickListener(layoutPassengerClickListener);
		
		layoutName = (RelativeLayout)findViewById(R.id.layoutName);
		layoutName.setOnClickListener(layoutNameClickListener);
		
		layoutTel = (RelativeLayout)findViewById(R.id.layoutTel);
		layoutTel.setOnClickListener(layoutTelClickListener);
		
		layoutDuty = (RelativeLayout)findViewById(R.id.layoutDuty);
		layoutDuty.setOnClickListener(layoutDutyClickListener);
		
		layoutUpdate = (RelativeLayout)findViewById(R.id.layoutUpdate);
		layoutUpdate.setOnClickListener(layoutUpdateClickListener);
		
		btnExit = (ImageButton) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(btnExitClickListener);
		
		txvUrl = (TextView)findViewById(R.id.txvUrl);
		txvUrl.setText(Html.fromHtml("<a href=\"http://www.carhire.example\">www.carhire.example</a>"));
		
		// Without LinkMovementMethod, the anchor built by Html.fromHtml is drawn as a link but
		// taps on it do nothing.
		txvUrl.setMovementMethod(LinkMovementMethod.getInstance());
		
		layoutWallet = (RelativeLayout)findViewById(R.id.layoutWallet);
		layoutWallet.setOnClickListener(layoutWalletClickListener);
		
		txvName = (TextView)findViewById(R.id.txvName);
		// Initial value comes from the in-memory application field; for role 0, onResume replaces
		// it with the name stored in Preferences.
		txvName.setText(DriveToApplication.name);
		
		// Role 0 shows only the driver section and role 1 only the passenger section; any other
		// value leaves both as the layout file defines them.
		if(DriveToApplication.role == 0){
			layoutDriver.setVisibility(View.VISIBLE);
			layoutPassenger.setVisibility(View.GONE);
		}else if(DriveToApplication.role == 1){
			layoutDriver.setVisibility(View.GONE);
			layoutPassenger.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, so values written to Preferences while another
		// screen was on top are shown; for role 1 only the phone number is refreshed.
		if(DriveToApplication.role == 0){
			txvTelDrvier.setText(Preferences.getPhoneNo());
			txvName.setText(Preferences.getName());
		}else if(DriveToApplication.role == 1){
			txvTelPassenger.setText(Preferences.getPhoneNo());
		}
		super.onResume();
	}
	
	private void checkAppUpdate() {
		HttpClientAdapter.Upgrade(new CallBack() {
			@Override
			public void onFinished(String result) {
				// Dismissed before any branch, so the dialog closes on empty, malformed and
				// unknown-status replies alike.
				progressDialog.dismiss();
				JSONObject json = null;
				// A null or empty reply is treated as a network failure and only produces a toast.
				if (result == null || "".equals(result)) {
					DriveToApplication.showToast("网络异常，请检查网络然后重新检查版本更新。");
				} else {
					try {
						json = new JSONObject(result);
						// A reply without Status, or with a Status other than 0, 1 or 2, ends here
						// with no message to the user.
						if (json.has("Status")) {
							int status = json.getInt("Status");
							if(status == 0){
								DriveToApplication.showToast("√ 当前已经是最新版本");
							}else if (status == 1) {
								CustomAppUpdateDialog dialog = new CustomAppUpdateDialog(
										mContext, R.style.dialog, json.getString("Url"));
								dialog.show();
							} else if (status == 2) {
								CustomAppUpdateDialog dialog = new CustomAppUpdateDialog(
										mContext, R.style.dialog, json.getString("Url"));
								dialog.show();
							} 
						}
					} catch (JSONException e) {
						// A malformed reply is only logged; the user gets no toast in this case.
						LogHelper.addLog("check update version to json error.");
					}
				}
			}
		});
	}
}
