/*
 * Shown when waiting for a driver times out, offering to order again. Re-order dismisses this
 * dialog and opens a new CustomDialog with flag 2 and the stored tip index, publishing it in
 * PassengerMapActivity's static customDialog field; the close button only cancels.
 */
package com.velratro.driveto.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.velratro.driveto.R;
import com.velratro.driveto.ui.PassengerMapActivity;

public class CustomOrderTimeDialog extends Dialog {
	private Context mContext;
	/**
	 * Wheel index of the previous tip, handed on unchanged so the new dialog starts one step
	 * higher.
	 */
	private int tip;
	private ImageButton btn_close;
	private Button btnReOrder;
	
	public CustomOrderTimeDialog(Context context, int theme,int oldTip) {
		super(context, theme);
		mContext = context;
		tip = oldTip ;
		setContentView(R.layout.passenger_order_timeout_view);
		btnReOrder = (Button) findViewById(R.id.btnReOrder);
		btn_close = (ImageButton) findViewById(R.id.btn_exit);
		btn_close.setOnClickListener(btn_closeOnclickListener);
		btnReOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 dismiss() ;
				 CustomDialog customDialog = new CustomDialog(mContext,R.style.dialog,2,tip);
				 customDialog.show();
				 PassengerMapActivity.customDialog = customDialog; 
			}
		});
		
	}
	private View.OnClickListener btn_closeOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			cancel();
		}
	};

}
