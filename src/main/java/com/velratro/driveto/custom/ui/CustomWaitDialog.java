/*
 * Shows a countdown, which the user cannot cancel, while an order waits for a driver. The
 * constructor starts a MyCount timer of DriveToApplication.orderCountDown seconds that rewrites
 * the text each second. When it runs out, the order given through setOrder is cancelled, this
 * dialog closes and CustomOrderTimeDialog opens with the tip index. Closing the dialog any other
 * way stops the timer first.
 */
package com.velratro.driveto.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.provider.DataProvider;

import java.util.Random;

public class CustomWaitDialog extends Dialog {

	private Context mContext;
	
	/**
	 * Wheel index from CustomDialog, passed on to the time-out dialog.
	 */
	private int tip ;
	private TextView textViewCount;
	private MyCount myCount ;
	
	private IMMsgClientOrderNotify order = null ;
	
	public CustomWaitDialog(Context context, int theme,int tip) {
		super(context, theme);
		mContext = context ;
		 this.tip = tip ;
		setCancelable(false);
		setContentView(R.layout.passenger_order_wait_view);
		textViewCount = (TextView) findViewById(R.id.tvCountDown);
		// show the starting value in seconds, like onTick does
		textViewCount.setText(DriveToApplication.orderCountDown +"");
		myCount = new MyCount(DriveToApplication.orderCountDown * 1000,1000,textViewCount);
		myCount.start();
	}

	/**
	 * Stopping the timer here keeps onFinish from cancelling the order and opening the time-out
	 * dialog after this dialog was closed elsewhere.
	 */
	@Override
	public void dismiss() {
		if(myCount != null ){
			myCount.cancel();
		}
		super.dismiss();
	}

	@Override
	public void cancel() {
		if(myCount != null ){
			myCount.cancel();
		}
		super.cancel();
	}
	
	class MyCount extends CountDownTimer {
		private TextView text ;
		
		public MyCount(long millisInFuture, long countDownInterval,TextView text) {
			super(millisInFuture,countDownInterval);
			this.text = text ;
		}

		@Override
		public void onFinish() {
				cancelOrder();
				
				dismiss();
				CustomOrderTimeDialog customOrderTimeDialog = new CustomOrderTimeDialog(mContext, R.style.dialog ,tip);
				customOrderTimeDialog.show();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds, rounded down, so 29500 ms shows 29.
			text.setText(String.valueOf(millisUntilFinished/1000)); 
		}

	}

	private int randomDriverCount(){
		Random r =new Random(); 
		// Values 0 to 9 are shifted up by 10, so the result is 10 to 29 and each value from 10 to
		// 19 comes up twice as often.
		int num = r.nextInt(30); // 0-29
		if(num < 10 ){
			num += 10 ;
		}
		return num ;
	}
	
	public void cancelOrder(){
			// Sends state code 4 only when an order was set and a location is known; otherwise the
			// time-out still goes on to the next dialog.
			if( DriveToApplication.myLocation != null &&  order != null ){
				DataProvider.orderStateChange(DriveToApplication.address, 
						DriveToApplication.port,
						order.getOrderId(),
						DriveToApplication.sessionId, 
						DriveToApplication.userId,
						(byte)DriveToApplication.role,
						DriveToApplication.phoneNo, 
						DriveToApplication.name,
						DriveToApplication.myLocation.getLatitude(), 
						DriveToApplication.myLocation.getLongitude(),
						(byte)4);			
			}
	}

	public void setOrder(IMMsgClientOrderNotify order) {
		this.order = order;
	}
	
}
