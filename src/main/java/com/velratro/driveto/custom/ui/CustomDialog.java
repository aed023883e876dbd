/*
 * Lets a passenger pick a driver tip from a wheel and place an order with it. The constructor
 * preselects one step above the previous tip index and sets the title by flag. The add and cut
 * buttons and wheel scrolling all keep wheel_item_newValue as the selected index. On OK, the label
 * is parsed to a yuan amount, the order is sent, this dialog closes and a CustomWaitDialog opens
 * with the index; hideDialog and setOrder later reach that dialog through the dialog field.
 */
package com.velratro.driveto.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.control.wheel.adapter.ArrayWheelAdapter;
import com.velratro.driveto.custom.control.wheel.widget.OnWheelChangedListener;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.provider.DataProvider;

public class CustomDialog extends Dialog {
	private Context mContext;

	private TextView titleDes ;
	
	private Button btn_cancel;
	private Button btn_ok;
	
	private ImageButton btn_close;
	private ImageButton btn_add;
	private ImageButton btn_cut;
	private WheelView wheel;
	/**
	 * The OK handler parses these labels back to amounts, so each must keep the 加<number>元小费 form;
	 * index 12 is the largest.
	 */
	private String[] wheel_items = new String[]{"加0元小费", "加2元小费", "加4元小费", "加6元小费", "加8元小费", "加10元小费", "加15元小费",
			"加20元小费", "加30元小费", "加40元小费", "加50元小费", "加60元小费", "加66元小费"};

	/**
	 * Index into wheel_items, not a tip amount; it is also passed on to CustomWaitDialog and from
	 * there back in as oldTip.
	 */
	private int wheel_item_newValue = -1;
	private CustomWaitDialog dialog ;
	
	private IMMsgClientOrderNotify order = null ;
	
	/**
	 * Index of the tip chosen last time, not an amount.
	 */
	private int oldTip ;
	
	/**
	 * Fires both for scrolling and for the manual notifications from the add and cut buttons, so
	 * the stored index follows whatever the wheel shows.
	 */
	OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			wheel_item_newValue = newValue;
		}
	};
	
	public CustomDialog(Context context, int theme,int flag,int tip) {
		super(context, theme);
		mContext = context;
		oldTip = tip ;
		setContentView(R.layout.passenger_order_view);
		
		btn_close = (ImageButton) findViewById(R.id.btn_exit);
		btn_close.setOnClickListener(btn_closeOnClickListener);
		
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(btn_okOnClickListener);
		
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(btn_cancelOnClickListener);
		
		btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_add.setOnClickListener(btn_addOnClickListener);
		
		btn_cut = (ImageButton) findViewById(R.id.btn_cut);
		btn_cut.setOnClickListener(btn_cutOnClickListener);
		
		wheel = (WheelView) findViewById(R.id.face_inc);
		wheel.setVisibleItems(3);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, wheel_items);
		adapter.setTextSize(20);
		wheel.addChangingListener(wheelChangedListener);
		wheel.setViewAdapter(adapter);
		// Start one step above the previous index, clamped to the last item: oldTip 3 selects
		// index 4 (8 yuan), oldTip 12 stays at 12, and a tip of -1 gives index 0.
		int curTip = oldTip ;
		curTip += 1;
		if(curTip >= wheel_items.length){
			curTip = wheel_items.length - 1 ;	
		}
		wheel_item_newValue = curTip ;
		wheel.setCurrentItem(curTip);
		
		titleDes = (TextView) findViewById(R.id.title_des);
		String title = "建议给司机小费,\n可确保您优先用车" ;
		// Flag 2 picks the peak-hour wording; CustomOrderTimeDialog passes 2 when re-ordering.
		if(flag == 2 ){
			title = "用车高峰，建议您多加小费\n确保您及时用车";
		}
		titleDes.setText(title);
		
	}

	private View.OnClickListener btn_closeOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			 cancel() ;
		}
	};

	private View.OnClickListener btn_okOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Strips the prefix and the unit suffix from the label to get yuan, so 加15元小费 becomes
			// 15.
			String text = wheel_items[wheel_item_newValue];
			text = text.replaceAll("元小费", "");
			text = text.replaceAll("加", "");
			int tip = Integer.parseInt(text);
			placeOrder(tip) ;
			// The tip dialog closes before the wait dialog opens, and the wait dialog receives the
			// index, not the parsed amount.
			cancel();
			alertDialog();
			
		}
	};

	private View.OnClickListener btn_cancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			 cancel() ;
		}
	};

	private View.OnClickListener btn_addOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int newValue = wheel_item_newValue + 1;
			// Stops at the last item; the listener is passed the old index and stores the same new
			// value.
			if (wheel != null && newValue < wheel_items.length) {
				wheel_item_newValue = newValue;
				wheel.setCurrentItem(wheel_item_newValue);
				wheel.notifyChangingListeners(wheel_item_newValue - 1 , wheel_item_newValue);
			}
		}
	};

	private View.OnClickListener btn_cutOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int newValue = wheel_item_newValue -1;
			// Stops at index 0.
			if(wheel != null && newValue >= 0 ){
				wheel_item_newValue = newValue ;
				wheel.setCurrentItem(wheel_item_newValue);
				wheel.notifyChangingListeners(wheel_item_newValue + 1 , wheel_item_newValue);
			}
		}
	};

	private void alertDialog(){
		dialog = new CustomWaitDialog(mContext, R.style.dialog,wheel_item_newValue);
		dialog.show();
	}
	
	/**
	 * Does nothing until OK has been pressed, because the wait dialog is only created then.
	 */
	public void hideDialog(){
		if(dialog != null ){
			dialog.dismiss();
		}
	}
	
	public void placeOrder(int tip){
		// Without a known location nothing is sent and no error is reported, yet the OK handler
		// still opens the wait dialog.
		if( DriveToApplication.myLocation != null ){
			DataProvider.clientOrder(DriveToApplication.address, 
					DriveToApplication.port, 
					DriveToApplication.sessionId,
					DriveToApplication.userId, 
					(byte)DriveToApplication.role,
					DriveToApplication.myLocation.getLatitude(), 
					DriveToApplication.myLocation.getLongitude(), 
					tip,
					DriveToApplication.name, 
					DriveToApplication.phoneNo, 
					DriveToApplication.phoneBrand, 
					DriveToApplication.phoneModel); 
		}
		
	}

	public void cancelOrder(){
			// Sends state code 4 only once setOrder has supplied an order and a location is known.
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

	/**
	 * Only a wait dialog that already exists gets the order; alertDialog builds a new one without
	 * it.
	 */
	public void setOrder(IMMsgClientOrderNotify order) {
		this.order = order;
		if(dialog != null ){
			dialog.setOrder(order);
		}
	} 

}
