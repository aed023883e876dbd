/*
 * Asks a driver holding an accepted order whether the trip finished or the passenger cancelled,
 * and reports the answer. OK sends a state change with code 10 through takeOrdersFinish. The other
 * button first reports a phone call for the order, then sends code 7 through
 * takeOrdersAfterCancel. Both handlers close the dialog afterwards, whether or not the state
 * change was sent. callPhone and saveCallRecord are helpers for starting a call and storing a
 * record of it.
 */
package com.velratro.driveto.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.entity.CallRecord;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.provider.CallRecordsProvider;
import com.velratro.driveto.provider.DataProvider;

public class CustomDriverFinishOrOrderCancelDialog extends Dialog {
	private Context mContext;
	private Button btnOK;
	private Button btnCancel;

	private IMMsgClientOrderNotify takeOrder ;

	public CustomDriverFinishOrOrderCancelDialog(Context context, int theme, IMMsgClientOrderNotify takeOrder) {
		super(context, theme);
		setContentView(R.layout.driver_order_finish_view);
		mContext = context;
		this.takeOrder = takeOrder ;
		btnOK = (Button)findViewById(R.id.btnOK) ;
		btnCancel = (Button)findViewById(R.id.btnCancel) ;
		
		btnOK.setOnClickListener(btnOKClickListener) ;
		btnCancel.setOnClickListener(btnCancelClickListener);
	}
	
	private View.OnClickListener btnOKClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			takeOrdersFinish(takeOrder) ;
			cancel();
			
		}
	};
	
	private View.OnClickListener btnCancelClickListener = new View.OnClickListener() {

		// The phone-call report dereferences takeOrder without a null check, so the dialog must be
		// built with a non-null order even though the state report below is guarded.
		@Override
		public void onClick(View v) {
			/**
			 * 电话上报
			 */
			DataProvider.orderPhoneCall(
					DriveToApplication.address,
					DriveToApplication.port,
					takeOrder.getOrderId(),
					DriveToApplication.sessionId , 
					DriveToApplication.userId );
			/**
			 * 接单过程中乘客取消订单 , 
			 * 对取消订单进行上报 ,
			 */
			takeOrdersAfterCancel(takeOrder);
			
			cancel();
		}
	};

	/**
	 * 接单过程中乘客取消订单 , 
	 * 对取消订单进行上报 ,
	 * */
	public void takeOrdersAfterCancel(IMMsgClientOrderNotify takeOrder){
		// Both guards must hold; with no location fix, the cancellation is not reported and
		// nothing signals it.
		if(DriveToApplication.myLocation != null && takeOrder != null ){
			/**
			 * 发消息司机行程取消(乘客取消) .
			 */
			DataProvider.orderStateChange(DriveToApplication.address, 
					DriveToApplication.port,
					takeOrder.getOrderId(),
					DriveToApplication.sessionId, 
					DriveToApplication.userId,
					(byte)DriveToApplication.role,
					DriveToApplication.phoneNo, 
					DriveToApplication.name,
					DriveToApplication.myLocation.getLatitude(), 
					DriveToApplication.myLocation.getLongitude(),
					(byte)7);
		}
	}

	public void takeOrdersFinish(IMMsgClientOrderNotify takeOrder){
		// Same request as the cancel path except for state code 10.
		if(DriveToApplication.myLocation != null && takeOrder != null ){
			DataProvider.orderStateChange(DriveToApplication.address, 
					DriveToApplication.port,
					takeOrder.getOrderId(),
					DriveToApplication.sessionId, 
					DriveToApplication.userId,
					(byte)DriveToApplication.role,
					DriveToApplication.phoneNo, 
					DriveToApplication.name,
					DriveToApplication.myLocation.getLatitude(), 
					DriveToApplication.myLocation.getLongitude(),
					(byte)10);
		}
		
	}

	/**
	 * 打电话
	 * 
	 * @param context
	 * @param phone
	 */
	protected void callPhone(Context context, String phone) {
		// An empty number is skipped; startActivity failures, such as no activity to handle the
		// call or a missing call permission, are logged and swallowed.
		if (!"".equals(phone)) {
			Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phone));
			try {
				context.startActivity(mIntent);
			} catch (Exception e) {
				Log.e("system.err", "system is not phone");
			}
		}
	}

	/**
	 * 保存电话记录到数据库
	 * 
	 * @param id
	 * @param name
	 * @param phone
	 */
	protected void saveCallRecord(int id, String name, String phone) {
		// 声明存储对象
		CallRecord record = new CallRecord();
		// The id comes from the caller; the time is stamped as the current epoch milliseconds.
		record.setId(id);
		// 用户姓名
		record.setName(name);
		// 电话号码
		record.setPhone(phone);
		// 通话时间
		record.setTime(System.currentTimeMillis());
		// 将本次通话记录进行持久化。
		CallRecordsProvider callRecords = new CallRecordsProvider();
		// The provider is opened for each record and closed right after the insert.
		callRecords.insert(record);
		callRecords.close();
	}

}
