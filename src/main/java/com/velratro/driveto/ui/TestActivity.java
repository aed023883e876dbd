/*
 * Screen for firing each IM protocol request through DataProvider from its own button and logging
 * the replies that come back as broadcasts. Session values (ip, port, userId, imId, sId, orderId
 * and the client and driver details) are seeded from DriveToApplication in onCreate and updated by
 * msgReceiver as replies arrive. The click listeners read those fields, so the requests depend on
 * each other's replies: a login reply supplies userId, imId, address and port, a register-to-IM
 * reply supplies the session id most other requests send, and a client order notify supplies the
 * orderId for the order buttons. The receiver is registered in initTests and unregistered in
 * onDestroy.
 */
package com.velratro.driveto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.protocol.IMMsgLoginReply;
import com.velratro.driveto.protocol.IMMsgOrderStateChangeNotify;
import com.velratro.driveto.protocol.IMMsgRegToIMServerReply;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.util.Common;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity{
	private static final String LOG_TAG = "TestActivity";
	static{
		System.loadLibrary("NDK_UDP");		
	} 
	
	/**
	 * Set in onCreate and used as the Toast context inside msgReceiver; it stays pointing at the
	 * last created instance.
	 */
	public static TestActivity activity;
	private TextView txvRes;
	private Button btnClose;
	private static List< String > dataList = new ArrayList< String >();

	/**
	 * Static, so these survive across instances in the same process; onCreate overwrites them from
	 * DriveToApplication and a login reply overwrites them again.
	 */
	private static String ip = null;
	private static int port = 0;
	/**
	 * Reads the status extra with RECEIVER_STATUS_ERROR as the default, so a broadcast without a
	 * status shows the error toast. On success it dumps the message through logMsg, then each
	 * instanceof check runs independently and copies the reply's values into this activity's
	 * fields and, for login and IM registration, into the DriveToApplication globals as well.
	 */
	private IMMsgReceiver msgReceiver = new IMMsgReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, intent.getAction());
			int status = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
			if(status == IMMsgReceiver.RECEIVER_STATUS_ERROR) {
				Toast.makeText(activity, "啊哦，出错啦～", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, "成功", Toast.LENGTH_LONG).show();
				Serializable msg = intent.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
				logMsg(msg);
				if(msg instanceof IMMsgLoginReply) { // 登录回复
					IMMsgLoginReply loginMsg = (IMMsgLoginReply) msg;
					userId = loginMsg.getUserId();
					DriveToApplication.userId = userId;
					DriveToApplication.imId = loginMsg.getImId();
					imId = loginMsg.getImId();
					// The server sends the address as an int; Common.ipInt2String turns it into
					// the string form DataProvider takes, and storing it in DriveToApplication
					// lets a later onCreate pick it up.
					int ipInt = loginMsg.getAddress();
					ip = Common.ipInt2String(ipInt);
					DriveToApplication.address = ip;
					port = loginMsg.getPort();
					DriveToApplication.port = port;
				}
				if(msg instanceof IMMsgRegToIMServerReply) { // 登录imServer回复
					IMMsgRegToIMServerReply regToImMsg = (IMMsgRegToIMServerReply) msg;
					// This session id is sent by the heartbeat, log state, order, refresh and
					// position requests, so those buttons need this reply first.
					sId = regToImMsg.getsId();
					DriveToApplication.sessionId = sId;
				}
				if(msg instanceof IMMsgClientOrderNotify) {
					// 客户端拿到订单号后，保存订单号
					IMMsgClientOrderNotify orderSuccessMsg = (IMMsgClientOrderNotify) msg;
					orderId = orderSuccessMsg.getOrderId();
					clientName = orderSuccessMsg.getClientName();
					clientPhone = orderSuccessMsg.getClientPhone();
					driverName = orderSuccessMsg.getDriverName();
					driverPhone = orderSuccessMsg.getDriverPhone();
				}
				if(msg instanceof IMMsgOrderStateChangeNotify) {
					IMMsgOrderStateChangeNotify orderStateChangeMsg = (IMMsgOrderStateChangeNotify) msg;
					orderStateChangeMsg.getOrderStatus();
				}
			}
		}
	};
	
	/**
	 * These stay 0 until onCreate or a reply fills them in, so a request sent before that carries
	 * zeros.
	 */
	int imId;
	int sId;
	int userId;
	/**
	 * Default of 1 holds only until onCreate replaces it with DriveToApplication.role cast to
	 * byte, which keeps just the low 8 bits of that int.
	 */
	byte roleId = 1;
	int orderId;
	
	String clientName;
	String clientPhone;
	String driverName;
	String driverPhone;
	
	/**
	 * Fallback coordinates used whenever DriveToApplication.myLocation is null.
	 */
	double lat = 31.0;
	double lon = 121.2;
	
	Button btnTestLogin;
	private View.OnClickListener btnTestClickListenerLogin = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Uses whatever ip and port were seeded in onCreate; the reply then replaces ip, port,
			// userId and imId through msgReceiver.
			DataProvider.login(ip, port, roleId, lat, lon, DriveToApplication.appVersionCode, (byte) 0, 1,
					DriveToApplication.phoneBrand, DriveToApplication.phoneModel);
		}
	};
	
	Button btnTestHeatBeat;
	
	Button btnTestRegToIMServer;
	
	Button btnTestClientOrder;
	
	Button btnTestOrderPhoneCall;
	
	Button btnTestOrderStateChange;
	
	Button btnTestLogState;
	private View.OnClickListener btnTestClickListenerLogState = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DataProvider.logState(ip, port, sId, userId, (byte)0);
		}
	};
	
	Button btnTestRefreshPos;
	
	Button btnTestRefreshUser;

	Button btnTestUserPosChange;

	private View.OnClickListener btnTestClickListenerClientOrder = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sends the current session, role and position with fixed test values for the
			// remaining arguments; the orderId comes back later in an IM_ClientOrderNotify
			// broadcast.
			DataProvider.clientOrder(ip, port, sId, userId, roleId, lat, lon, 10, "Jam", "13412341256", "sam", "i9250");
		}
	};
	
	private View.OnClickListener btnTestClickListenerOrderPhoneCall = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// orderId is 0 until an IM_ClientOrderNotify has been received by this instance.
			DataProvider.orderPhoneCall(ip, port, orderId, sId, userId);
		}
	};
	
	private View.OnClickListener btnTestClickListenerOrderStateChange = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sends the client phone and name saved from the order notify along with a fixed
			// status byte of 4.
			DataProvider.orderStateChange(ip, port, orderId, sId, userId, roleId, clientPhone, clientName, lat, lon, (byte)4);
		}
	};
	
	
	private View.OnClickListener btnTestClickListenerRefreshPos = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DataProvider.refreshPos(ip, port, sId, userId, roleId, lat, lon);
		}
	};

	private View.OnClickListener btnTestClickListenerRefreshUser = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DataProvider.refreshUserInfo(ip, port, sId, userId, (byte)0);
		}
	};
	

	private View.OnClickListener btnTestClickListenerRegToIMServer = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DataProvider.regToIMServer(ip, port, userId, roleId, lat, lon, imId, (byte)1);
        }
	};
	 
	private View.OnClickListener btnTestClickListenerUserPosChange = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Refreshes lat and lon from the latest location before sending; if no location is
			// known, the previous values are sent again.
			if(DriveToApplication.myLocation != null) {
				lat = DriveToApplication.myLocation.getLatitude();
				lon = DriveToApplication.myLocation.getLongitude();
			}
			DataProvider.posChange(ip, port, sId, userId, roleId, lat, lon);			
		}
    };
    
	private View.OnClickListener btnTestClickListenerHeartBeat = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DataProvider.heartBeat(ip, port, sId, userId);
		}
    };
	
	private View.OnClickListener btnCloseClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			finish();
		}
	};	
	
	
	/**
	 * A what of 1 is only logged; any other what passes obj to loginCallBack, which casts it to
	 * IMMsgLoginReply, so senders must put that type in obj or a ClassCastException is thrown.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				Log.d("JNIMsg", "1");
			} else {
				loginCallBack(msg.obj);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		super.setContentView(R.layout.test);
		// Assigned before initTests registers the receiver, because onReceive uses it for its
		// toasts.
		activity = this;
		this.txvRes = (TextView) this.findViewById(R.id.txvRes);
		this.btnClose = (Button) this.findViewById(R.id.btnClose);
		this.btnClose.setOnClickListener(this.btnCloseClickListener);
		// 初始化有关测试的按键
		this.initTests();
		roleId = (byte) DriveToApplication.role;
		userId = DriveToApplication.userId;
		ip = DriveToApplication.address;
		port = DriveToApplication.port;
		sId = DriveToApplication.sessionId;
		if(DriveToApplication.myLocation != null) {
			lat = DriveToApplication.myLocation.getLatitude();
			lon = DriveToApplication.myLocation.getLongitude();
		}
	}
	
	private void initTests() {
		this.btnTestLogin = (Button) this.findViewById(R.id.btnTestLogin);
		this.btnTestHeatBeat = (Button) this.findViewById(R.id.btnTestHeatBeat);
		this.btnTestLogState = (Button) this.findViewById(R.id.btnTestLogState);
		this.btnTestClientOrder = (Button) this.findViewById(R.id.btnTestClientOrder);
		this.btnTestOrderPhoneCall = (Button) this.findViewById(R.id.btnTestOrderPhoneCall);
		this.btnTestOrderStateChange = (Button) this.findViewById(R.id.btnTestOrderStateChange);
		this.btnTestRefreshPos = (Button) this.findViewById(R.id.btnTestRefreshPos);
		this.btnTestRefreshUser = (Button) this.findViewById(R.id.btnTestRefreshUser);
		this.btnTestRegToIMServer = (Button) this.findViewById(R.id.btnTestRegToIMServer);
		this.btnTestUserPosChange = (Button) this.findViewById(R.id.btnTestUserPosChange);
		
		this.btnTestLogin.setOnClickListener(this.btnTestClickListenerLogin);
		this.btnTestHeatBeat.setOnClickListener(this.btnTestClickListenerHeartBeat);
		this.btnTestLogState.setOnClickListener(this.btnTestClickListenerLogState);
		this.btnTestClientOrder.setOnClickListener(this.btnTestClickListenerClientOrder);		
		this.btnTestOrderPhoneCall.setOnClickListener(this.btnTestClickListenerOrderPhoneCall);		
		this.btnTestOrderStateChange.setOnClickListener(this.btnTestClickListenerOrderStateChange);
		this.btnTestRefreshPos.setOnClickListener(this.btnTestClickListenerRefreshPos);
		this.btnTestRefreshUser.setOnClickListener(this.btnTestClickListenerRefreshUser);
		this.btnTestRegToIMServer.setOnClickListener(this.btnTestClickListenerRegToIMServer);
		this.btnTestUserPosChange.setOnClickListener(this.btnTestClickListenerUserPosChange);
		// 监听的消息码
		IntentFilter filter = new IntentFilter();
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_Login));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_LoginReply));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_LoginHeartBeat));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_LoginHeartBeatReply));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_RefreshPosReply));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_RegistPhoneReply));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_RegToIMServer));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_RegToIMServerReply));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.SM_LMHeartBeatReply));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_OrderStateChange));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_LogStateNotify));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_ClientOrderNotify));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_OrderStateChangeNotify));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_PosNoServiceNotify));
		filter.addAction(IMMsgReceiver.makeAction(IMCommand.IM_UserPosChangeNotify));
		
		this.registerReceiver(msgReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initTests so the receiver is not kept after the activity
		// is destroyed.
		this.unregisterReceiver(msgReceiver);
		super.onDestroy();
	}
	
	//User method
	private void loginCallBack(Object obj) {
		// Only userId is kept; name and phone are just logged, so both must be non-null for Log.d.
		IMMsgLoginReply imLoginReply = (IMMsgLoginReply) obj;
		userId = imLoginReply.getUserId();
		String name = imLoginReply.getName();
		String phone = imLoginReply.getPhone();
		Log.d("JNIMsg", name);
		Log.d("JNIMsg", phone);
	}
	
	/**
	 * Dumps the message's class name and every field declared directly on that class (inherited
	 * fields are not included). setAccessible lets private fields be read, and a failure on one
	 * field prints its stack trace and moves on. o must be non-null.
	 */
	private void logMsg(Object o) {
		Log.d(LOG_TAG, "---------------log msg start-------------");
		Log.d(LOG_TAG, o.getClass().getName());
		Field[] fields = o.getClass().getDeclaredFields();
		for(Field f : fields) {
			f.setAccessible(true);
			try {
				// String.valueOf prints "null" for a null field value instead of throwing.
				Log.d(LOG_TAG, f.getName() + ":" + String.valueOf(f.get(o)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		Log.d(LOG_TAG, "---------------log msg end-------------");
	}
}
