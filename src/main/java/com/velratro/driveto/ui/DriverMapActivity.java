/*
 * Runs the driver's map screen: it shows the driver's car and at most one passenger on a Baidu
 * map, and reacts to broadcast IM messages about new orders, order state changes, passenger moves
 * and logouts. Pending orders collect in orderList, which feeds the call list and keeps a looping
 * alert sound going while it is non-empty. Taking an order sets isTakeOrder and takeOrder, empties
 * the pending list and switches the screen to a call/finish layout, and cancelOrder switches it
 * back. Location updates run from onResume to onPause, and each fix redraws every overlay. A
 * static handler and the static myMap reference let other code take or remove an order by id.
 */
package com.velratro.driveto.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MapView;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.adapter.PassengerCallCarAdapter;
import com.velratro.driveto.custom.ui.CustomDriverFinishOrOrderCancelDialog;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.protocol.IMMsgLogStateNotify;
import com.velratro.driveto.protocol.IMMsgOrderStateChangeNotify;
import com.velratro.driveto.protocol.IMMsgUserPosChangeNotify;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.LocaOverItem;
import com.velratro.driveto.util.LogHelper;
import com.velratro.driveto.util.MyGeneralListener;
import com.velratro.driveto.util.OverItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DriverMapActivity extends MapBaseActivity {

	/**
	 * Set in init to the live instance; the receiver and the static handler go through it, so they
	 * need init to have run.
	 */
	public static DriverMapActivity myMap = null;

	private View popView;
	private TextView txvTitle;
	private TextView order_address;
	private TextView call_txv;
	private TextView cancel_txv;
	public ListView call_car_list;

	private Button btnLocation;
	private Button btnCallRecords;
	private Button btnSetting;

	private LinearLayout bottom_tab;
	public Button nav_btn1;

	private LinearLayout order_title_view;
	private LinearLayout call_view;
	private LinearLayout cancel_view;
	private RelativeLayout order_tab;

	/**
	 * Static so that the static clearMyMap can reach the map.
	 */
	private static MapView mMapView;
	public PassengerCallCarAdapter adapter;

	LocationListener mLocationListener = null;
	/**
	 * Orders offered but not yet taken; the adapter shows this same list, and while it is
	 * non-empty the alert sound is kept going.
	 */
	public List<IMMsgClientOrderNotify> orderList = new ArrayList<IMMsgClientOrderNotify>();
	/**
	 * Holds at most one passenger, because notifyUser empties it before adding; addOverItem draws
	 * it.
	 */
	public List<IMMsgUserPosChangeNotify> userList = new ArrayList<IMMsgUserPosChangeNotify>();

	public static DriveToApplication app = null;
	/**
	 * isTakeOrder and takeOrder are set together in takeOrder and cleared together in cancelOrder.
	 */
	private boolean isTakeOrder = false;
	private IMMsgClientOrderNotify takeOrder = null;
	private float density;
	/**
	 * Only the first loadMap centres the map on the driver, so later fixes do not drag the view
	 * back.
	 */
	private boolean firstMap = true;
	public ProgressDialog dialog;
	private playSoundsThread playSound = null;
	/**
	 * Zero means no alert is playing; otherwise it holds the id from playSounds, which stopPlay
	 * needs.
	 */
	private int sound_id = 0;

	public static boolean my_location_show = true;

	public static int focus_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_map);
		DriveToApplication.activityList.add(this);
		registerMethod();
		init();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration done from onCreate.
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Location updates stop while paused, and the looping alert is stopped so it does not keep
		// sounding in the background.
		stopBMapManager();
		if (sound_id != 0) {
			DriveToApplication.soundsHelper.stopPlay(sound_id);
			sound_id = 0;
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts location updates, reports the position, runs any order handed over through the
		// notify flag, then restarts the alert if orders are still pending, since onPause stopped
		// it.
		startBMapManager();
		refresh();
		intentExcuteOrder();
		if (orderList.size() > 0 && sound_id == 0) {
			sound_id = DriveToApplication.soundsHelper
					.playSounds(R.raw.order, -1);
		}
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void init() {
		myMap = this;
		app = DriveToApplication.app;
		// The shared map engine is handed to the base activity before the map view is used.
		super.initMapActivity(app.mBMapMan);
		newLocationListener();

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.getController().setZoom(16);// 放大地图

		// The popup is added to the map once and passed to every overlay; addMapItem hides it on
		// each redraw.
		popView = getLayoutInflater().inflate(R.layout.pop, null);
		mMapView.addView(popView);

		txvTitle = (TextView) findViewById(R.id.txvTitle);
		order_address = (TextView) findViewById(R.id.order_address);
		call_txv = (TextView) findViewById(R.id.call_txv);
		cancel_txv = (TextView) findViewById(R.id.cancel_txv);
		nav_btn1 = (Button) findViewById(R.id.nav_btn1);

		btnLocation = (Button) findViewById(R.id.btnLocation);
		btnCallRecords = (Button) findViewById(R.id.btnCallRecords);
		btnSetting = (Button) findViewById(R.id.btnSetting);

		order_title_view = (LinearLayout) findViewById(R.id.order_title_view);

		call_view = (LinearLayout) findViewById(R.id.call_view);
		cancel_view = (LinearLayout) findViewById(R.id.cancel_view);
		bottom_tab = (LinearLayout) findViewById(R.id.tab);
		order_tab = (RelativeLayout) findViewById(R.id.order_tab);
		call_view.setOnClickListener(viewCallClickListener);
		cancel_view.setOnClickListener(viewCancelClickListener);

		resetTitle();

		call_txv.setText("呼叫乘客");
		cancel_txv.setText("完成或取消");

		nav_btn1.setOnClickListener(btn1ClickListener);
		call_car_list = (ListView) findViewById(R.id.call_car_list);

		btnLocation.setOnClickListener(btnLocationClickListener);
		btnCallRecords.setOnClickListener(btnCallRecordsClickListener);
		btnSetting.setOnClickListener(btnSettingClickListener);

		my_location_show = true;
		if (DriveToApplication.dm != null)
			density = DriveToApplication.dm.density;
		// With no known fix yet, the first onLocationChanged draws the map instead.
		if (DriveToApplication.myLocation != null) {
			loadMap();
		}
	}

	private void checkAndCreateBMapManager() {
		// 如果地图引擎没有初始化则初始化
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(DriveToApplication.mStrKey,
					new MyGeneralListener());
		}
	}

	private void startBMapManager() {
		checkAndCreateBMapManager();
		// Updates are requested before start, so the engine runs with this listener attached.
		app.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);
		app.mBMapMan.start();
	}

	private void stopBMapManager() {
		// Safe before the engine exists, since the null check skips removal.
		if (app.mBMapMan != null)
			app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
	}

	public void newLocationListener() {

		// Each non-null fix is stored in the shared location and redraws the whole map through
		// loadMap.
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					DriveToApplication.myLocation = location;
					LogHelper.addLog("onLocationChanged");
					loadMap();
				}
			}
		};
	}

	private void loadMap() {
		// A pending progress dialog is closed once a position is available.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		addMapItem();
		if (firstMap) {
			firstMap = false;
			double lat = DriveToApplication.myLocation.getLatitude();
			double lon = DriveToApplication.myLocation.getLongitude();
			// Degrees become integer microdegrees: latitude 39.9 gives 39900000.
			GeoPoint loca_point = new GeoPoint((int) (lat * 1e6),
					(int) (lon * 1e6));
			mMapView.getController().animateTo(loca_point);
		}
		// While an order is held, each fix refreshes the passenger address line with the current
		// distance.
		if (isTakeOrder) {
			Common.getAddress(takeOrder.getLat(), takeOrder.getLon(),
					order_address, "乘客在：", "距离你"
							+ Common.distanceByLngLat(
									DriveToApplication.myLocation
											.getLongitude(),
									DriveToApplication.myLocation.getLatitude(),
									takeOrder.getLon(), takeOrder.getLat())
							+ "米");
		}
	}

	public void addLocaOverItem() {
		// Adds the car marker for the driver's own position; nothing is drawn before the first
		// fix.
		if (mMapView != null && DriveToApplication.myLocation != null
				&& mMapView.getOverlays() != null) {
			mMapView.getOverlays().add(
					new LocaOverItem(getLocaMarker(), this, mMapView, popView,
							my_location_show, isTakeOrder));
		}
	}

	private Drawable getMarker() {
		Drawable marker = getResources().getDrawable(R.drawable.person);
		// A Drawable's default bounds are empty, so without setBounds the marker would not be
		// drawn; the same holds in getLocaMarker.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		return marker;
	}

	private Drawable getLocaMarker() {
		Drawable marker = getResources().getDrawable(R.drawable.car);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		return marker;
	}

	public void addOverItem(List<IMMsgUserPosChangeNotify> userList) {
		// The whole list goes to OverItem with the first entry's id; an empty list adds no
		// passenger marker.
		if (mMapView != null && !userList.isEmpty()) {
			mMapView.getOverlays().add(
					new OverItem(getMarker(), this, userList, mMapView,
							popView, userList.get(0).getUserId(), isTakeOrder));
		}
	}

	/**
	 * Drops the order by id, refreshes the list, and once nothing is pending hides the list and
	 * stops the alert.
	 */
	public void removeOrder(int id) {
		int index = getOrderIndex(id);
		if (index != -1)
			orderList.remove(index);
		if (adapter != null) {
			adapter.setList(orderList);
			adapter.notifyDataSetChanged();
		}
		if (orderList.size() == 0) {
			orderListIsClear();
		}
	}

	public void takeOrder(int id) {
		// An unknown id changes nothing. Otherwise the order is held and every other pending order
		// is dropped, with their countdowns.
		int index = getOrderIndex(id);
		if (index != -1) {
			takeOrder = orderList.get(index);
			isTakeOrder = true;
			orderList.clear();
			orderListIsClear();
			if (adapter != null)
				adapter.removeAllCountTime();
			// The distance is given only once the own location is known.
			Common.getAddress(takeOrder.getLat(), takeOrder.getLon(),
					order_address, "乘客在：", DriveToApplication.myLocation == null ? "" : "距离你"
							+ Common.distanceByLngLat(
									DriveToApplication.myLocation
											.getLongitude(),
									DriveToApplication.myLocation.getLatitude(),
									takeOrder.getLon(), takeOrder.getLat())
							+ "米");
			order_title_view.setVisibility(View.VISIBLE);
			order_tab.setVisibility(View.VISIBLE);
			bottom_tab.setVisibility(View.GONE);
			txvTitle.setText("乘客位置");
			nav_btn1.setVisibility(View.GONE);
			// A position record is built from the order so the passenger shows on the map before
			// any position update arrives.
			IMMsgUserPosChangeNotify user = new IMMsgUserPosChangeNotify();
			user.setUserId(takeOrder.getClientUserId());
			user.setLat(takeOrder.getLat());
			user.setLon(takeOrder.getLon());
			user.setName(takeOrder.getClientName());
			user.setTip(takeOrder.getTip());
			notifyUser(user);
		}
	}

	/**
	 * Linear scan of the pending list; true if any entry has this order id.
	 */
	public boolean isOrderExist(int id) {
		boolean flag = false;
		if (!orderList.isEmpty() && orderList != null) {
			for (IMMsgClientOrderNotify order : orderList) {
				if (order.getOrderId() == id) {
					flag = true;
				}
			}
			return flag;
		} else
			return flag;
	}

	/**
	 * Returns the last matching index, or -1 when none: for ids [7, 9, 7], id 7 gives 2.
	 */
	public int getOrderIndex(int id) {
		int index = -1;
		if (!orderList.isEmpty() && orderList != null) {
			for (int i = 0; i < orderList.size(); i++) {
				if (orderList.get(i).getOrderId() == id) {
					index = i;
				}
			}
			return index;
		} else
			return index;
	}

	/**
	 * Removes every overlay, the car included, so addMapItem must add both markers again.
	 */
	private static void clearMyMap() {
		if (mMapView != null && mMapView != null
				&& mMapView.getOverlays() != null)
			mMapView.getOverlays().clear();
	}

	private void registerMethod() {
		// Listens for four IM message types: new orders, order state changes, position changes and
		// login state.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IMMsgReceiver
				.makeAction(IMCommand.IM_ClientOrderNotify));
		intentFilter.addAction(IMMsgReceiver
				.makeAction(IMCommand.IM_OrderStateChangeNotify));
		intentFilter.addAction(IMMsgReceiver
				.makeAction(IMCommand.IM_UserPosChangeNotify));
		intentFilter.addAction(IMMsgReceiver
				.makeAction(IMCommand.IM_LogStateNotify));
		registerReceiver(msgReceiver, intentFilter);
	}

	private IMMsgReceiver msgReceiver = new IMMsgReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the error status marks a failed message
			int status = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
			if (status == IMMsgReceiver.RECEIVER_STATUS_ERROR) {
				LogHelper.addLog("is error.");
			} else {
				Serializable obj = intent
						.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
				// New orders are ignored while an order is held. Otherwise this activity is
				// started again to bring it forward before the order is handled.
				if (obj instanceof IMMsgClientOrderNotify && !isTakeOrder) {
					Intent it = new Intent(myMap,
							DriverMapActivity.class);
					myMap.startActivity(it);
					IMMsgClientOrderNotify order = (IMMsgClientOrderNotify) obj;
					orderSuccessToCar(order);

				} else if (obj instanceof IMMsgOrderStateChangeNotify) {
					IMMsgOrderStateChangeNotify orderState = (IMMsgOrderStateChangeNotify) obj;
					orderStateChange(orderState);
				} else if (obj instanceof IMMsgUserPosChangeNotify) {
					IMMsgUserPosChangeNotify user = (IMMsgUserPosChangeNotify) obj;
					// A position update carries no tip, so the held order's tip is copied in for
					// the marker.
					if (takeOrder != null)
						user.setTip(takeOrder.getTip());
					notifyUser(user);
				} else if (obj instanceof IMMsgLogStateNotify) {
					IMMsgLogStateNotify logState = (IMMsgLogStateNotify) obj;
					userLogout(logState);
				}
			}
		}
	};

	/**
	 * Closes this screen.
	 */
	private View.OnClickListener btn1ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void orderSuccessToCar(IMMsgClientOrderNotify order) {
		// Status 1 sounds the alert and lists the order. Status 5 adds it and takes it at once,
		// since takeOrder looks the order up in orderList.
		if (order.getOrderStatus() == 1) {
			if (sound_id == 0)
				sound_id = DriveToApplication.soundsHelper.playSounds(
						R.raw.order, -1);
			passengerJustOrder(order);

		} else if (order.getOrderStatus() == 5) {
			orderList.add(order);
			takeOrder(order.getOrderId());
		}
	}

	private void passengerJustOrder(IMMsgClientOrderNotify order) {
		// A repeated order id resets its countdown to leftSecond and moves the fresh copy to the
		// end of the list.
		if (isOrderExist(order.getOrderId())) {
			if (getOrderIndex(order.getOrderId()) != -1) {
				if (adapter != null)
					adapter.setMyCountTime(order.getOrderId(),
							order.getLeftSecond());
				int index = getOrderIndex(order.getOrderId());
				if (index != -1)
					orderList.remove(index);
				orderList.add(order);
			}
		} else
			orderList.add(order);
		// The adapter is created on the first order and only refreshed after that.
		if (adapter == null) {
			adapter = new PassengerCallCarAdapter(this, orderList);
			call_car_list.setAdapter(adapter);
		} else {
			adapter.setList(orderList);
			adapter.notifyDataSetChanged();
		}
		// The list grows by 140 dp per order up to three: at density 1.5 one order gives 210 px,
		// and three or more are capped at 630 px.
		if (orderList.size() == 1) {
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) (140 * density));
			layoutParam.addRule(RelativeLayout.BELOW, R.id.nav_view);
			call_car_list.setLayoutParams(layoutParam);
		} else if (orderList.size() == 2) {
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) (280 * density));
			layoutParam.addRule(RelativeLayout.BELOW, R.id.nav_view);
			call_car_list.setLayoutParams(layoutParam);
		} else if (orderList.size() > 2) {
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) (420 * density));
			layoutParam.addRule(RelativeLayout.BELOW, R.id.nav_view);
			call_car_list.setLayoutParams(layoutParam);
		}
		call_car_list.setVisibility(View.VISIBLE);
		call_car_list.bringToFront();
		// The title text is sized at 20 dp, converted to pixels with the screen density.
		SpannableString ss = new SpannableString("乘客地址");
		ss.setSpan(
				new TextAppearanceSpan("", 0, (int) (20 * density), null, null), 0,
				ss.length(), 0);
		txvTitle.setText(ss);
		// The newest order's passenger replaces any passenger already on the map.
		IMMsgUserPosChangeNotify user = new IMMsgUserPosChangeNotify();
		user.setUserId(order.getClientUserId());
		user.setLat(order.getLat());
		user.setLon(order.getLon());
		user.setName(order.getClientName());
		user.setTip(order.getTip());
		notifyUser(user);
	}

	private void orderStateChange(IMMsgOrderStateChangeNotify orderState) {
		int state = orderState.getOrderStatus();
		switch (state) {
		// Ignored while an order is held. Otherwise the order leaves the list and its passenger
		// leaves the map.
		case 4:
			if (!isTakeOrder) {
				PassengerCancelOrder(orderState);
				removeMapUser(orderState.getClientUserId());
			}
			break;
		case 5:// 抢单成功
			if (!isTakeOrder) {
				// Only the driver whose user id matches takes the order; for every other driver it
				// is withdrawn like a cancelled one.
				if (DriveToApplication.userId == orderState.getDriverUserId())
					takeBeforeOrders(orderState);
				else {
					PassengerCancelOrder(orderState);
					removeMapUser(orderState.getClientUserId());
				}
			}
			break;
		case 6:
			// The held order is dropped 8 seconds later, without blocking the screen meanwhile.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (isTakeOrder) {
						cancelOrder();
					}
				}
			}, 8000);
			break;
		case 7:
			// The passenger is called only while an order is held.
			if (takeOrder != null) {
				callPhone(myMap, takeOrder.getClientPhone());
				saveCallRecord(takeOrder.getClientUserId(),
						takeOrder.getClientName(), takeOrder.getClientPhone());
			}
			// The held order is dropped whether or not a call was made.
			cancelOrder();
			break;
		case 10:
			cancelOrder();
			break;
		default:
			break;
		}
	}

	private void PassengerCancelOrder(IMMsgOrderStateChangeNotify orderState) {
		// Acts only if the order is still listed. Its countdown is removed, and the list is
		// resized as in passengerJustOrder or hidden when empty.
		int index = getOrderIndex(orderState.getOrderId());
		if (index != -1) {
			orderList.remove(index);
			if (adapter == null) {
				adapter = new PassengerCallCarAdapter(this, orderList);
				call_car_list.setAdapter(adapter);
			} else
				adapter.setList(orderList);
			adapter.notifyDataSetChanged();
			adapter.removeMyCountTime(orderState.getOrderId());
			if (orderList.size() > 0) {
				if (orderList.size() == 1) {
					RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, (int) (140 * density));
					layoutParam.addRule(RelativeLayout.BELOW, R.id.nav_view);
					call_car_list.setLayoutParams(layoutParam);
				} else if (orderList.size() == 2) {
					RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, (int) (280 * density));
					layoutParam.addRule(RelativeLayout.BELOW, R.id.nav_view);
					call_car_list.setLayoutParams(layoutParam);
				} else if (orderList.size() > 2) {
					RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, (int) (420 * density));
					layoutParam.addRule(RelativeLayout.BELOW, R.id.nav_view);
					call_car_list.setLayoutParams(layoutParam);
				}
				call_car_list.setVisibility(View.VISIBLE);
				call_car_list.bringToFront();
			} else {
				orderListIsClear();
			}
		}
	}

	private void TakeOrderPassengerCancel() {
		cancelOrder();
	}

	private void cancelOrder() {
		// Clears the held order and the passenger before the redraw, so only the car marker is
		// drawn, then restores the idle layout.
		isTakeOrder = false;
		takeOrder = null;
		userList.clear();
		addMapItem();
		order_title_view.setVisibility(View.GONE);
		order_tab.setVisibility(View.GONE);
		bottom_tab.setVisibility(View.VISIBLE);
		resetTitle();
		nav_btn1.setVisibility(View.VISIBLE);
	}

	private void resetTitle() {
		// The span starts at index 3, just past the two-character first line and its newline, so
		// only the second line gets the 26 px size.
		SpannableString ss = new SpannableString("驾到"
				+ "\n" + "www.taxiapp.example");
		ss.setSpan(new TextAppearanceSpan("", 0, 26, null, null), 3,
				ss.length(), 0);
		txvTitle.setText(ss);
	}

	private void notifyUser(IMMsgUserPosChangeNotify user) {
		// Keeps a single passenger: the new record replaces any earlier one.
		if (userList != null && !userList.isEmpty()) {
			userList.clear();
			userList.add(user);
		} else
			userList.add(user);
		addMapItem();
		// Before the first fix the map is not centred on the driver.
		if (DriveToApplication.myLocation != null) {
			double lat = DriveToApplication.myLocation.getLatitude();
			double lon = DriveToApplication.myLocation.getLongitude();
			GeoPoint loca_point = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
			mMapView.getController().animateTo(loca_point);
		}
		// The zoom is then fitted using the passenger's point.
		GeoPoint user_point = new GeoPoint((int) (user.getLat() * 1e6),
				(int) (user.getLon() * 1e6));
		setMapZoom(mMapView, user_point);
	}

	private void removeMapUser(int id) {
		// Clears the passenger only when the ids match, so another passenger's marker stays.
		if (userList != null && !userList.isEmpty()) {
			if (userList.get(0).getUserId() == id)
				userList.clear();
		}
		addMapItem();
	}

	private void userLogout(IMMsgLogStateNotify logState) {
		// Logouts matter only while an order is held, and only for the shown passenger.
		if (isTakeOrder && !userList.isEmpty()) {
			if (userList.get(0).getUserId() == logState.getUserId())
				userList.clear();
		}
		addMapItem();
	}

	private View.OnClickListener btnLocationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Before the first fix there is nothing to centre on.
			if (DriveToApplication.myLocation != null) {
				double lat = DriveToApplication.myLocation.getLatitude();
				double lon = DriveToApplication.myLocation.getLongitude();
				GeoPoint loca_point = new GeoPoint((int) (lat * 1e6),
						(int) (lon * 1e6));
				mMapView.getController().animateTo(loca_point);
			}
			// The button also sends the current position to the server.
			refresh();
		}
	};

	private View.OnClickListener btnCallRecordsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(app, TelRecordActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener btnSettingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(app, SettingActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener viewCallClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The call is reported to the server first, then the phone is dialled and the call is
			// logged.
			DataProvider.orderPhoneCall(DriveToApplication.address,
					DriveToApplication.port, takeOrder.getOrderId(),
					DriveToApplication.sessionId, DriveToApplication.userId);
			if (takeOrder != null)
				callPhone(DriverMapActivity.this, takeOrder.getClientPhone());
			saveCallRecord(takeOrder.getClientUserId(),
					takeOrder.getClientName(), takeOrder.getClientPhone());
		}
	};

	private View.OnClickListener viewCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The finish-or-cancel dialog gets the held order; with no held order a tap does
			// nothing.
			if (takeOrder != null) {
				CustomDriverFinishOrOrderCancelDialog finishOrOrder = new CustomDriverFinishOrOrderCancelDialog(
						myMap, R.style.dialog, takeOrder);
				finishOrOrder.show();
			}
		}
	};

	private void refresh() {
		// Position is sent only after a fix; the role is sent as a byte.
		if (DriveToApplication.myLocation != null)
			DataProvider.refreshPos(DriveToApplication.address,
					DriveToApplication.port, DriveToApplication.sessionId,
					DriveToApplication.userId, (byte) DriveToApplication.role,
					DriveToApplication.myLocation.getLatitude(),
					DriveToApplication.myLocation.getLongitude());
	}

	private void addMapItem() {
		// Full redraw in a fixed order: hide the popup, clear everything, add the car and then the
		// passenger, and invalidate so the map repaints.
		popView.setVisibility(View.GONE);
		clearMyMap();
		addLocaOverItem();
		addOverItem(userList);
		mMapView.invalidate();
	}

	private void orderListIsClear() {
		// takeOrder sets isTakeOrder before calling this, so the held-order title is not
		// overwritten.
		if (!isTakeOrder) {
			resetTitle();
		}
		call_car_list.setVisibility(View.GONE);
		if (sound_id != 0) {
			DriveToApplication.soundsHelper.stopPlay(sound_id);
			sound_id = 0;
		}
	}

	/**
	 * Polls every 200 ms while its flag is set, starting the alert when orders are pending and
	 * stopping it when none are; it keeps its own sound id, separate from the activity's.
	 */
	class playSoundsThread extends Thread {
		private boolean playSoundsFlag;
		private int sound_id = 0;

		public void run() {
			super.run();
			while (playSoundsFlag) {
				if (orderList.isEmpty() || orderList == null) {
					if (sound_id != 0) {
						DriveToApplication.soundsHelper.stopPlay(sound_id);
						sound_id = 0;
					}
				} else if (sound_id == 0) {
					sound_id = DriveToApplication.soundsHelper.playSounds(
							R.raw.order, -1);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void setPlaySoundsFlag(boolean playSoundsFlag) {
			this.playSoundsFlag = playSoundsFlag;
		}
	}

	private void intentExcuteOrder() {
		// An order passed in through the notify flag is processed once, and then the flag is
		// cleared.
		if (notifyOrderFlag && order != null) {
			orderSuccessToCar(order);
			clearOrderNotify();
		}
	}

	private void takeBeforeOrders(IMMsgOrderStateChangeNotify orderState) {
		// Acts only once the list adapter exists. It dials the passenger, clears all countdowns,
		// logs the call and then takes the order.
		if (adapter != null) {
			callPhone(this, orderState.getClientPhone());
			adapter.clearTimeList();
			adapter.removeMyCountTime(orderState.getOrderId());
			saveCallRecord(orderState.getClientUserId(),
					orderState.getClientName(), orderState.getClientPhone());
			takeOrder(orderState.getOrderId());
		}
	}

	/**
	 * Static, so it reaches the activity only through myMap.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 98:// order taken, arg1 is the order id
				myMap.takeOrder(msg.arg1);
				break;
			case 99:// order removed, arg1 is the order id
				// The passenger is looked up and removed first, because removeOrder takes the
				// order out of the list that the lookup needs.
				int index = myMap.getOrderIndex(msg.arg1);
				if (index != -1)
					myMap.removeMapUser(myMap.orderList.get(index)
							.getClientUserId());
				myMap.removeOrder(msg.arg1);
				break;
			default:
				break;
			}
		}
	};
}
