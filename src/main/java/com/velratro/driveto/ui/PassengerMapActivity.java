/*
 * Drives the passenger's map screen: it shows the passenger's own marker and nearby drivers on a
 * Baidu MapView, and switches the layout between a browse mode and an active-order mode. Server
 * messages arrive as broadcasts registered in onCreate and reach msgReceiver, which dispatches by
 * message class to handlers that update userList, order and orderState. Each handler ends by
 * rebuilding every overlay through addMapItem. Location fixes come from the Baidu location
 * manager: they are registered in onResume, removed in onPause, stored in
 * DriveToApplication.myLocation, and also trigger addMapItem via loadMap. Static fields expose the
 * current instance, its map, order flag and dialog, and each new instance overwrites them.
 */
package com.velratro.driveto.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MapView;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomDialog;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.protocol.IMMsgLogStateNotify;
import com.velratro.driveto.protocol.IMMsgOrderStateChangeNotify;
import com.velratro.driveto.protocol.IMMsgRefreshPosReply;
import com.velratro.driveto.protocol.IMMsgUserPosChangeNotify;
import com.velratro.driveto.protocol.IMUserPos;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.LocaOverItem;
import com.velratro.driveto.util.LogHelper;
import com.velratro.driveto.util.MyGeneralListener;
import com.velratro.driveto.util.OverItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PassengerMapActivity extends MapBaseActivity {

	/**
	 * Set to the newest instance in onCreate; the click listeners use it as the Context for
	 * dialogs and intents.
	 */
	public static PassengerMapActivity mMap;

	/**
	 * Static so that the static clearMyMap can reach it; each init reassigns it.
	 */
	private static MapView mMapView;

	/**
	 * Created by newLocationListener in init and registered only in onResume; onPause must pass
	 * this same object to removeUpdates.
	 */
	private static LocationListener mLocationListener = null;

	public static DriveToApplication app = null;

	private View popView;

	/**
	 * Set from the server reply in orderSuccessToCar and cleared by cancelOrder; a non-null value
	 * lets the delayed take-over in orderStateChange proceed.
	 */
	private IMMsgClientOrderNotify order = null;

	/**
	 * Driver details of the accepted order, set by takeOrder and cleared by cancelOrder.
	 */
	private IMMsgOrderStateChangeNotify orderState = null;

	/**
	 * Drivers to draw; when a newer position arrives for the same user id, notifyUser replaces the
	 * entry instead of editing it.
	 */
	public List<IMMsgUserPosChangeNotify> userList = new ArrayList<IMMsgUserPosChangeNotify>();

	/**
	 * True between takeOrder and cancelOrder; while true, notifyUser ignores drivers not already
	 * listed, and both overlay items receive the flag.
	 */
	public static boolean isTakeOrder = false;// 是否订户

	private TextView txvTitle;

	private TextView txvRight;

	private ImageButton btnCallCar;

	public Button btnLocation;

	public Button btnSetting;

	/**
	 * Passed to LocaOverItem on every rebuild; init resets it to true.
	 */
	public static boolean my_location_show = true;

	public static int focus_id = 0;

	private LinearLayout order_title_view;

	private LinearLayout call_view;

	private LinearLayout cancel_view;

	private RelativeLayout bottom_tab;

	private RelativeLayout order_tab;

	private TextView order_address;

	private TextView call_txv;

	private TextView cancel_txv;

	public static CustomDialog customDialog;

	/**
	 * Makes loadMap centre the map only on the first fix, so later fixes do not pull the view away
	 * from where the user panned.
	 */
	private boolean firstMap = true;

	/**
	 * loadMap dismisses and clears this once a fix arrives.
	 */
	public ProgressDialog dialog;

	public Button nav_btn1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Broadcasts to a receiver registered this way are delivered on the main thread, so the
		// handlers run only after onCreate returns and init has looked up the views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_map);
		mMap = this;
		// Records this activity in the application-wide list held by DriveToApplication.
		DriveToApplication.activityList.add(this);
		registerMethod();
		init();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops location updates only; the BMapManager stays in the application object and
		// startBMapManager reuses it.
		stopBMapManager();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Ensures a manager exists and re-registers location updates before asking for nearby
		// drivers; refresh sends nothing until a fix exists.
		startBMapManager();
		// 顾客端进入首页，加载数据
		refresh();
		super.onResume();
	}

	private void init() {
		app = DriveToApplication.app;
		// Map setup in the base class uses the manager held by the application object.
		super.initMapActivity(app.mBMapMan);

		// The listener only exists here; it starts receiving fixes when onResume registers it.
		newLocationListener();// 百度地图初始化

		mMapView = (MapView) findViewById(R.id.bmapView);

		mMapView.setBuiltInZoomControls(true);

		mMapView.setDrawOverlayWhenZooming(true);// 支持正在缩放的时候更新View

		// 缩放等级
		mMapView.getController().setZoom(16);

		// 气泡view
		popView = getLayoutInflater().inflate(R.layout.pop, null);

		// 增加mapview至窗体view
		mMapView.addView(popView);

		// 标题和按钮
		txvTitle = (TextView) findViewById(R.id.txvTitle);

		txvRight = (TextView) findViewById(R.id.nav_txt_right);

		order_address = (TextView) findViewById(R.id.order_address);

		call_txv = (TextView) findViewById(R.id.call_txv);

		cancel_txv = (TextView) findViewById(R.id.cancel_txv);

		nav_btn1 = (Button) findViewById(R.id.nav_btn1);

		// These texts are the browse-mode title; cancelOrder restores the same text and takeOrder
		// replaces it.
		txvTitle.setText("我附近的空车");
		txvRight.setText("驾到\nmaps-app.example");
		txvRight.setVisibility(View.VISIBLE);

		call_txv.setText("呼叫司机");
		cancel_txv.setText("致电司机\n取消用车");

		nav_btn1.setOnClickListener(nav_btn1ClickListener);

		btnLocation = (Button) findViewById(R.id.btnLocation);
		btnSetting = (Button) findViewById(R.id.btnSetting);
		btnCallCar = (ImageButton) findViewById(R.id.btnCallCar);

		order_title_view = (LinearLayout) findViewById(R.id.order_title_view);

		call_view = (LinearLayout) findViewById(R.id.call_view);
		cancel_view = (LinearLayout) findViewById(R.id.cancel_view);

		bottom_tab = (RelativeLayout) findViewById(R.id.bottom_view);

		order_tab = (RelativeLayout) findViewById(R.id.order_tab);

		call_view.setOnClickListener(viewCallClickListener);

		cancel_view.setOnClickListener(viewCancelClickListener);

		btnCallCar.setOnClickListener(btnCallCarClickListener);
		btnLocation.setOnClickListener(btnLocationClickListener);
		btnSetting.setOnClickListener(btnSettingClickListener);

		// Reset on each creation because these statics outlive any single instance.
		my_location_show = true;

		focus_id = 0;

		// If DriveToApplication already holds a fix, draw at once instead of waiting for the first
		// location callback.
		if (DriveToApplication.myLocation != null) {
			loadMap();
		}

	}

	private OnClickListener nav_btn1ClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();

		}
	};

	private OnClickListener btnCallCarClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only registered users get the order dialog, which is kept in the static customDialog
			// so that takeOrder and orderSuccessToCar can hide it or hand it the order.
			if (DriveToApplication.isReg) {
				customDialog = new CustomDialog(mMap, R.style.dialog, 1, 0);
				customDialog.show();
			} else {
				Intent it = new Intent(mMap, PassengerRegisterActivity.class);
				startActivity(it);
			}
		}
	};

	private OnClickListener btnLocationClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 尚未定位时不移动地图
			if (DriveToApplication.myLocation != null) {
				// Degrees become the integer microdegrees GeoPoint takes, truncated toward zero:
				// 31.2304567 gives 31230456.
				double lat = DriveToApplication.myLocation.getLatitude();
				double lon = DriveToApplication.myLocation.getLongitude();
				GeoPoint loca_point = new GeoPoint((int) (lat * 1e6),
						(int) (lon * 1e6));
				mMapView.getController().animateTo(loca_point);
			}
			// Called even without a fix, but refresh itself sends nothing in that case.
			refresh();
		}
	};

	private OnClickListener btnSettingClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (DriveToApplication.isReg) {
				Intent intent = new Intent(mMap, SettingActivity.class);
				startActivity(intent);
			} else {
				Intent it = new Intent(mMap, PassengerRegisterActivity.class);
				startActivity(it);
			}
		}
	};

	private OnClickListener viewCallClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reports the call to the server, then dials; it reads order and orderState directly,
			// and takeOrder is what sets them.
			DataProvider.orderPhoneCall(DriveToApplication.address,
					DriveToApplication.port, order.getOrderId(),
					DriveToApplication.sessionId, DriveToApplication.userId);
			callPhone(PassengerMapActivity.this, orderState.getDriverPhone());
		}
	};

	private OnClickListener viewCancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder b = new AlertDialog.Builder(
					PassengerMapActivity.this);

			b.setMessage("是否取消本次叫车服务？");

			b.setPositiveButton("确定并致电司机", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The server report, the status-6 update and the call need both an order and
					// its driver, while the delayed cancelOrder below runs in every case.
					if (order != null && orderState != null) {
						DataProvider.orderPhoneCall(
								DriveToApplication.address,
								DriveToApplication.port, order.getOrderId(),
								DriveToApplication.sessionId,
								DriveToApplication.userId);
						takeOrdersAfterCancel();// 转单
						callPhone(PassengerMapActivity.this,
								orderState.getDriverPhone());// 拨打电话
					}
					// 3秒后取消订车，不阻塞界面
					mMapView.postDelayed(new Runnable() {
						public void run() {
							// 3000 ms after the confirmation, this clears the order and restores
							// browse mode.
							cancelOrder();// 取消订车
						}
					}, 3000);
				}
			});

			b.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = b.create();
			dialog.setCancelable(true);
			// The back key closes the dialog; a touch outside does not.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	};

	private void checkAndCreateBMapManager() {
		// Created lazily and stored on the application object, then initialised with the app key
		// and a general listener.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(DriveToApplication.mStrKey,
					new MyGeneralListener());
		}
	}

	private void startBMapManager() {
		checkAndCreateBMapManager();
		// 注册定位事件
		app.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);
		// The listener is registered before start, so updates flow as soon as the manager runs.
		app.mBMapMan.start();
	}

	private void stopBMapManager() {
		if (app.mBMapMan != null) {
			// Guards onPause against a manager that was never created.
			app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		}
	}

	/*
	 * 新建百度定位监听
	 */
	public void newLocationListener() {
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Null fixes are ignored, so myLocation keeps its last good value.
				if (location != null) {
					DriveToApplication.myLocation = location;
					LogHelper.addLog("PassengerMapActivity.onLocationChanged");
					loadMap();
				}
			}
		};
	}

	/*
	 * 根据位置加载数据到地图
	 */
	private void loadMap() {
		// The progress dialog, if any, closes once a location is known.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (firstMap) {
			firstMap = false;
			double lat = DriveToApplication.myLocation.getLatitude();
			double lon = DriveToApplication.myLocation.getLongitude();
			GeoPoint loca_point = new GeoPoint((int) (lat * 1e6),
					(int) (lon * 1e6));
			mMapView.getController().animateTo(loca_point);
		}
		addMapItem();
	}

	/*
	 * 已获取的最新的用户位置（我自己的）
	 */
	public void addLocaOverItem() {
		// Adds the passenger marker only once a fix exists, giving it the shared popView and the
		// current my_location_show and isTakeOrder values.
		if (mMapView != null && DriveToApplication.myLocation != null
				&& mMapView.getOverlays() != null) {
			mMapView.getOverlays().add(
					new LocaOverItem(getLocaMarker(), this, mMapView, popView,
							my_location_show, isTakeOrder));
		}
	}

	/*
	 * 清除所有固定点
	 */
	private static void clearMyMap() {
		if (mMapView != null && mMapView != null
				&& mMapView.getOverlays() != null) {
			// Removes every overlay, the passenger's and the drivers', so addMapItem can rebuild
			// from scratch.
			mMapView.getOverlays().clear();
		}
	}

	/*
	 * 车辆图标
	 */
	private Drawable getMarker() {
		// The icon gets bounds of its own intrinsic size anchored at 0,0, because a Drawable needs
		// bounds before it can be drawn.
		Drawable marker = getResources().getDrawable(R.drawable.car);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		return marker;
	}

	/*
	 * 乘客位置图标
	 */
	private Drawable getLocaMarker() {
		Drawable marker = getResources().getDrawable(R.drawable.person);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		return marker;
	}

	/*
	 * 用车端显示附近的司机
	 */
	public void addOverItem(List<IMMsgUserPosChangeNotify> userList_s) {
		// All drivers go into one OverItem, which also gets the first driver's user id; an empty
		// list adds nothing.
		if (mMapView != null && !userList_s.isEmpty()) {
			mMapView.getOverlays().add(
					new OverItem(getMarker(), this, userList_s, mMapView,
							popView, userList_s.get(0).getUserId(),
							isTakeOrder));
		}
	}

	private IMMsgReceiver msgReceiver = new IMMsgReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status extra is treated as an error.
			int status = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);

			if (status == IMMsgReceiver.RECEIVER_STATUS_ERROR) {
				LogHelper.addLog("is error.");
			} else {
				Serializable obj = intent
						.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
				// Dispatch depends on the runtime class of the serialized message, not on the
				// intent action; any other class is ignored.
				if (obj instanceof IMMsgOrderStateChangeNotify) {// 后台订单通知
					IMMsgOrderStateChangeNotify orderState = (IMMsgOrderStateChangeNotify) obj;
					orderStateChange(orderState);// 订车状态通知
				} else if (obj instanceof IMMsgUserPosChangeNotify) {// 后台位置转换通知
					IMMsgUserPosChangeNotify user = (IMMsgUserPosChangeNotify) obj;
					notifyUser(user);// 用户位置发生转换通知
				} else if (obj instanceof IMMsgLogStateNotify) {// 后台用户登陆或退出通知
					IMMsgLogStateNotify logState = (IMMsgLogStateNotify) obj;
					userLogout(logState);
				} else if (obj instanceof IMMsgClientOrderNotify) {
					IMMsgClientOrderNotify order = (IMMsgClientOrderNotify) obj;
					orderSuccessToCar(order);// 添加订单后返回
				} else if (obj instanceof IMMsgRefreshPosReply) {
					IMMsgRefreshPosReply reply = (IMMsgRefreshPosReply) obj;
					refreshReturn(reply.getListUser());
				}
			}
		}
	};

	private void registerMethod() {
		// One action per command, built by IMMsgReceiver.makeAction; the five actions match the
		// five message classes handled in onReceive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(IMMsgReceiver.makeAction(IMCommand.IM_ClientOrderNotify));
		intentFilter
				.addAction(IMMsgReceiver.makeAction(IMCommand.IM_OrderStateChangeNotify));
		intentFilter
				.addAction(IMMsgReceiver.makeAction(IMCommand.IM_UserPosChangeNotify));
		intentFilter
				.addAction(IMMsgReceiver.makeAction(IMCommand.IM_LogStateNotify));
		intentFilter
				.addAction(IMMsgReceiver.makeAction(IMCommand.IM_RefreshPosReply));
		registerReceiver(msgReceiver, intentFilter);
	}

	/*
	 * 订单状态变化（用车端处理）
	 */
	private void orderStateChange(final IMMsgOrderStateChangeNotify orderState) {
		// States other than 5, 7 and 10 are ignored.
		int state = orderState.getOrderStatus();// 获取订单状态
		switch (state) {
		case 5:// 有司机接单
			// 等待6秒，不阻塞界面；只接手本界面下的订单
			mMapView.postDelayed(new Runnable() {
				public void run() {
					if (order != null)
						takeOrder(orderState);
				}
			}, 6000);
			break;
		// State 7 returns to browse mode after the same 6000 ms delay; state 10 does so at once.
		case 7:
			// 等待6秒，不阻塞界面
			mMapView.postDelayed(new Runnable() {
				public void run() {
					cancelOrder();
				}
			}, 6000);
			break;
		case 10:
			cancelOrder();
			break;
		}
	}

	/*
	 * 通知用户信息发生变化
	 */
	private void notifyUser(IMMsgUserPosChangeNotify user) {
		// The first entry always joins the list, even while an order is active.
		if (userList == null || userList.isEmpty()) {
			userList.add(user);
		} else {
			// A known driver moves to the end with fresh data; an unknown one is added only when
			// no order is taken, so after takeOrder only the assigned driver stays.
			int index = getIndexUserList(user.getUserId());
			if (index != -1) {
				userList.remove(index);// 司机信息发生变化时，先删除，后添加
				userList.add(user);
			} else {
				if (!isTakeOrder) {// 未被接单时
					userList.add(user);// 添加附近的司机
				}
			}
		}
		// Every update redraws all overlays.
		addMapItem();
	}

	/**
	 * Linear scan returning -1 when the id is absent; if the id occurs more than once, the last
	 * index wins.
	 */
	private int getIndexUserList(int user_id) {
		int index = -1;
		if (userList != null && !userList.isEmpty()) {
			for (int i = 0; i < userList.size(); i++) {
				if (userList.get(i).getUserId() == user_id) {
					index = i;
				}
			}
		}
		return index;
	}

	/**
	 * The same scan as getIndexUserList, reduced to a boolean.
	 */
	public boolean isUserExist(int user_id) {
		boolean flag = false;
		if (userList != null && !userList.isEmpty()) {
			for (IMMsgUserPosChangeNotify user : userList) {
				if (user.getUserId() == user_id) {
					flag = true;
				}
			}
		}
		return flag;
	}

	/*
	 * 用户退出
	 */
	private void userLogout(IMMsgLogStateNotify logState) {
		// A logout for a user who is not listed changes nothing and skips the redraw.
		int index = getIndexUserList(logState.getUserId());
		if (index != -1) {
			userList.remove(index);
			addMapItem();
		}
	}

	/*
	 * 取消订单
	 */
	private void cancelOrder() {
		// State is cleared before the redraw so the overlays get isTakeOrder false; drivers
		// already in userList stay until the next refresh or position message.
		isTakeOrder = false;
		orderState = null;
		order = null;
		addMapItem();
		order_title_view.setVisibility(View.GONE);
		order_tab.setVisibility(View.GONE);
		bottom_tab.setVisibility(View.VISIBLE);
		// Size 24 undoes the 20 set by takeOrder.
		txvTitle.setTextSize(24);
		txvTitle.setText("我附近的空车");
		txvRight.setVisibility(View.VISIBLE);
		nav_btn1.setVisibility(View.VISIBLE);
	}

	/*
	 * 获取接单信息
	 */
	public void takeOrder(IMMsgOrderStateChangeNotify orderState) {
		// Reads order.getTip() below, so order must be set: orderSuccessToCar sets it first, and
		// the delayed path checks it.
		this.orderState = orderState;// 接单司机信息
		isTakeOrder = true;
		if (customDialog != null) {
			customDialog.hideDialog();
		}
		// Common.getAddress fills order_address from the order state's coordinates, with a fixed
		// prefix and a suffix that carries the tip.
		Common.getAddress(this.orderState.getLat(), this.orderState.getLon(),
				order_address, "我的位置：", "（我加价" + order.getTip() + "元）");

		order_title_view.setVisibility(View.VISIBLE);
		order_tab.setVisibility(View.VISIBLE);
		bottom_tab.setVisibility(View.GONE);
		txvTitle.setText("您已订车成功，车辆正向您靠近");
		txvTitle.setTextSize(20);
		nav_btn1.setVisibility(View.GONE);
		txvRight.setVisibility(View.GONE);

		// An entry for the assigned driver is built from the order state and, after the list is
		// cleared, fed through notifyUser, which adds it because the list is empty.
		IMMsgUserPosChangeNotify user = new IMMsgUserPosChangeNotify();
		user.setUserId(this.orderState.getDriverUserId());
		user.setLat(this.orderState.getLat());
		user.setLon(this.orderState.getLon());
		user.setName(this.orderState.getDriverName());
		userList.clear();

		// Assumes myLocation holds a fix; it is read without a null check.
		double lat = DriveToApplication.myLocation.getLatitude();
		double lon = DriveToApplication.myLocation.getLongitude();
		GeoPoint loca_point = new GeoPoint((int) (lat * 1e6),
				(int) (lon * 1e6));
		mMapView.getController().animateTo(loca_point);// 重新移动地图中心点

		GeoPoint user_point = new GeoPoint((int) (user.getLat() * 1e6),
				(int) (user.getLon() * 1e6));
		// setMapZoom, defined in MapBaseActivity, then adjusts the zoom using the driver's point.
		setMapZoom(mMapView, user_point);

		notifyUser(user);

	}

	/*
	 * 订单成功返回订单信息
	 */
	private void orderSuccessToCar(IMMsgClientOrderNotify order) {
		// Stored first so that takeOrder can read the tip and later clicks can send the order id.
		this.order = order;
		// A status-5 reply already names the driver, so it is copied into an order state and taken
		// at once, skipping the 6000 ms delay used for state-change messages.
		if (order.getOrderStatus() == 5) {// 已分配司机
			IMMsgOrderStateChangeNotify orderState = new IMMsgOrderStateChangeNotify();
			orderState.setOrderId(order.getOrderId());
			orderState.setOrderStatus(order.getOrderStatus());
			orderState.setDriverUserId(order.getDriverUserId());
			orderState.setDriverPhone(order.getDriverPhone());
			orderState.setDriverName(order.getDriverName());
			orderState.setClientPhone(order.getClientPhone());
			orderState.setClientName(order.getClientName());
			orderState.setLat(order.getLat());
			orderState.setLon(order.getLon());
			takeOrder(orderState);
		} else {
			// Otherwise the order is handed to the open order dialog, if there is one.
			if (customDialog != null) {
				customDialog.setOrder(order);
			}
		}
	}

	/*
	 * 司机转单
	 */
	public void takeOrdersAfterCancel() {
		// Sends status 6 for the current order with the passenger's identity and position; nothing
		// is sent without both a fix and an order.
		if (DriveToApplication.myLocation != null && order != null) {
			DataProvider.orderStateChange(DriveToApplication.address,
					DriveToApplication.port, order.getOrderId(),
					DriveToApplication.sessionId, DriveToApplication.userId,
					(byte) DriveToApplication.role, DriveToApplication.phoneNo,
					DriveToApplication.name,
					DriveToApplication.myLocation.getLatitude(),
					DriveToApplication.myLocation.getLongitude(), (byte) 6);
		}
	}

	/*
	 * 刷新返回
	 */
	private void refreshReturn(List<IMUserPos> listUser) {
		// The reply replaces the whole list; a null or empty reply leaves no drivers, yet
		// addMapItem still redraws the passenger marker.
		userList.clear();
		if (listUser != null && !listUser.isEmpty()) {
			for (IMUserPos user : listUser) {
				IMMsgUserPosChangeNotify newUser = new IMMsgUserPosChangeNotify();
				newUser.setUserId(user.getUserID());
				newUser.setLat(user.getLat());
				newUser.setLon(user.getLon());
				newUser.setName(user.getName());
				userList.add(newUser);
			}
		}
		addMapItem();
	}

	/*
	 * 刷新司机位置
	 */
	private void refresh() {
		// Without a fix no request goes out; the answer comes back later as an
		// IMMsgRefreshPosReply, which refreshReturn handles.
		if (DriveToApplication.myLocation != null) {
			DataProvider.refreshPos(DriveToApplication.address,
					DriveToApplication.port, DriveToApplication.sessionId,
					DriveToApplication.userId, (byte) DriveToApplication.role,
					DriveToApplication.myLocation.getLatitude(),
					DriveToApplication.myLocation.getLongitude());
		}
	}

	/*
	 * 更新整个地图数据
	 */
	private void addMapItem() {
		// Hides the bubble, then rebuilds in a fixed order (clear, passenger marker, drivers);
		// invalidate makes the MapView redraw with the new overlays.
		popView.setVisibility(View.GONE);
		clearMyMap();
		addLocaOverItem();
		addOverItem(userList);
		mMapView.invalidate();
	}
}
