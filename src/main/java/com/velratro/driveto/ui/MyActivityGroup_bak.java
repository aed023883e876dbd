/*
 * Hosts the role-specific map screen inside an ActivityGroup. On every resume, init looks up the
 * nav bar views and wires their listeners. It then starts DriverMapActivity for role 0 or
 * PassengerMapActivity for role 1 as a child of the local activity manager, putting the child's
 * decor view into layoutContainer. my_group is set in onCreate to the newest instance, and the
 * buttons are public fields.
 */
package com.velratro.driveto.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;

/**
 * 司机和乘客的center
 */

@SuppressWarnings("deprecation")
public class MyActivityGroup_bak extends ActivityGroup {

	private TextView txvTitle;
	public Button btnMain;
	public ImageButton btnSetting;
	public ImageButton btnLocation;
	private Context mContext;
	private FrameLayout layoutContainer;
	private Intent intent;
	public Button btnChargeValue;
	public Button btnPaymentFare;
	public ImageView imgDriverDescription;
	private View currentView;
	public static MyActivityGroup_bak my_group;
	public int currentFlag = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.group);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		DriveToApplication.activityList.add(this);
		my_group=this;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		
		// init runs on every resume, not once in onCreate, so the child is started again each time
		// the group returns to the front; a role other than 0 or 1 starts nothing and leaves the
		// container as it was.
		init();
		
		super.onResume();
	}
	
	
	private void init() {
		mContext = this;
		txvTitle = (TextView)findViewById(R.id.txvTitle);
		
		layoutContainer = (FrameLayout) findViewById(R.id.layoutContainer);
		//首页
		btnMain = (Button)findViewById(R.id.nav_btn1);
		btnMain.setText(" 首页");
		//中心定位
		btnLocation = (ImageButton)findViewById(R.id.btnLocation);
		//参数设置
		btnSetting = (ImageButton)findViewById(R.id.btnSetting);
		
		btnMain.setOnClickListener(btnMainClickListener);
		btnSetting.setOnClickListener(btnSettingClickListener);
		btnLocation.setOnClickListener(btnLocationClickListener);
		layoutContainer = (FrameLayout)findViewById(R.id.layoutContainer);
		
		
		if(DriveToApplication.role == 0){
			intent = new Intent(mContext, DriverMapActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setView("DriverMapActivity", intent);
		}else if(DriveToApplication.role == 1){
			intent = new Intent(mContext, PassengerMapActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setView("PassengerMapActivity", intent);
		}
		
		
	}

	private View.OnClickListener btnMainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener btnSettingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		}
	};
	private View.OnClickListener btnLocationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The click only disables the button; nothing here enables it again.
			btnLocation.setClickable(false);
		}
	};
	
	


	

	//加载layout的View
	private void setView(String who, Intent intent){
		// The string id keys the child in the local activity manager, so the driver and passenger
		// screens are tracked under separate ids.
		currentView = getLocalActivityManager().startActivity(who, intent)
				.getDecorView();
		if (currentView != null) {
			// Clearing first keeps a single child view in the container.
			layoutContainer.removeAllViews();
			
			layoutContainer.addView(currentView);
		}
	}

}
