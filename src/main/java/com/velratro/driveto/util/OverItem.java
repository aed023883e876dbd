/*
 * Map overlay with one marker per IMMsgUserPosChangeNotify user that has positive latitude and
 * longitude. Tapping a marker records that user's id as the focus of the map screen chosen by
 * DriveToApplication.role. It then fills the shared popup by registration, order mode and role,
 * and places it above the marker. A map tap hides the popup and resets the focus to 0. After
 * construction, a registered driver, or a registered passenger in order mode, gets the marker
 * whose user id equals focus_id tapped in code.
 */
package com.velratro.driveto.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomDialog;
import com.velratro.driveto.protocol.IMMsgUserPosChangeNotify;
import com.velratro.driveto.ui.DriverMapActivity;
import com.velratro.driveto.ui.PassengerMapActivity;
import com.velratro.driveto.ui.PassengerRegisterActivity;

import java.util.ArrayList;
import java.util.List;

public class OverItem extends ItemizedOverlay<OverlayItem> {
	private Drawable marker = null;
	private Context context = null;
	private List<OverlayItem> mGeoList = null;
	private List<IMMsgUserPosChangeNotify> list = new ArrayList<IMMsgUserPosChangeNotify>();
	private int activity_flag = 0;
	public int focus_id = 0;
	private MapView mapView = null;
	private View m_pop_view = null;
	private boolean takeOrder;

	public OverItem(Drawable marker, Context context,
			List<IMMsgUserPosChangeNotify> list, MapView mapView,
			View m_pop_view, int focus_id, boolean takeOrder) {
		super(boundCenterBottom(marker));
		this.marker = marker;
		this.context = context;
		this.list = list;
		this.mapView = mapView;
		this.m_pop_view = m_pop_view;
		// getGeoList replaces list with the kept users, and focus_id is assigned before populate()
		// and showFocus, which read both.
		mGeoList = getGeoList();
		this.focus_id = focus_id;
		this.takeOrder = takeOrder;
		populate();

		// && binds tighter than ||: (registered, role 1 and takeOrder) or (registered and role 0).
		if (DriveToApplication.isReg && DriveToApplication.role == 1
				&& takeOrder || DriveToApplication.isReg
				&& DriveToApplication.role == 0) {
			showFocus();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		// Hidden and reset before super.onTap, so a marker hit that the superclass routes to
		// onTap(int) sets them again.
		m_pop_view.setVisibility(View.GONE);
		setFocusUser(0);
		return super.onTap(pt, mapView);
	}

	@Override
	protected boolean onTap(int i) {
		// m_pop_view用来显示自定义覆盖物的气泡
		if (list.size() <= i) {
			// An index past the kept users, or a null user below, gets the default handling with
			// no popup.
			return super.onTap(i);
		}
		// 获取对应用户
		final IMMsgUserPosChangeNotify user = list.get(i);
		if (user == null) {
			return super.onTap(i);
		}

		setFocusUser(user.getUserId());

		setFocus(mGeoList.get(i));

		TextView top = (TextView) m_pop_view.findViewById(R.id.top_txv);
		TextView bottom = (TextView) m_pop_view.findViewById(R.id.bottom_txv);

		// Registered in order mode, role 0 sees the tip and others see 来接我的车. Registered
		// otherwise, role 0 sees tip and distance and others get a CustomDialog. Unregistered role
		// 1 opens PassengerRegisterActivity. Each path still places and shows the popup below.
		if (DriveToApplication.isReg) {
			if (takeOrder) {
				if (DriveToApplication.role == 0) {
					top.setText("小费" + user.getTip() + "元");
					bottom.setVisibility(View.GONE);
				} else {
					top.setText("来接我的车");
					bottom.setVisibility(View.GONE);
				}
			} else {
				if (DriveToApplication.role == 0) {
					top.setText("小费" + user.getTip() + "元");
					// The distance shows only once the own location is known.
					if (DriveToApplication.myLocation != null) {
						// distanceByLngLat takes longitude first; when this is skipped the bottom
						// line keeps its earlier text and visibility.
						bottom.setText("距离："
								+ Common.distanceByLngLat(
										DriveToApplication.myLocation
												.getLongitude(),
										DriveToApplication.myLocation
												.getLatitude(), user.getLon(), user
												.getLat()) + "米");
						bottom.setVisibility(View.VISIBLE);
					}
				} else {
					CustomDialog dialog = new CustomDialog(context,
							R.style.dialog, 1, 0);
					dialog.show();
				}
			}

		} else {

			if (DriveToApplication.role == 1) {
				Intent it = new Intent(context, PassengerRegisterActivity.class);

				context.startActivity(it);
			}

		}

		// Role offsets are swapped relative to LocaOverItem: role 0 uses (-4, -50) times density,
		// e.g. 1.5 gives (-6, -75), and role 1 uses (-5, -40); other roles are not repositioned.
		if (DriveToApplication.dm != null) {
			float density = DriveToApplication.dm.density;
			if (DriveToApplication.role == 0) {
				mapView.updateViewLayout(
						m_pop_view,
						new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT,
								MapView.LayoutParams.WRAP_CONTENT, mGeoList
										.get(i).getPoint(),
								(int) (-4 * density), (int) (-50 * density),
								MapView.LayoutParams.BOTTOM_CENTER));
			} else if (DriveToApplication.role == 1) {
				mapView.updateViewLayout(
						m_pop_view,
						new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT,
								MapView.LayoutParams.WRAP_CONTENT, mGeoList
										.get(i).getPoint(),
								(int) (-5 * density), (int) (-40 * density),
								MapView.LayoutParams.BOTTOM_CENTER));
			}
		} else {
			if (DriveToApplication.role == 0) {
				mapView.updateViewLayout(
						m_pop_view,
						new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT,
								MapView.LayoutParams.WRAP_CONTENT, mGeoList
										.get(i).getPoint(), -8, -75,
								MapView.LayoutParams.BOTTOM_CENTER));
			} else if (DriveToApplication.role == 1) {
				mapView.updateViewLayout(
						m_pop_view,
						new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT,
								MapView.LayoutParams.WRAP_CONTENT, mGeoList
										.get(i).getPoint(), -8, -60,
								MapView.LayoutParams.BOTTOM_CENTER));
			}
		}
		m_pop_view.setVisibility(View.VISIBLE);

		return super.onTap(i);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	@Override
	public int size() {
		return mGeoList.size();
	}

	/**
	 * 获取所有用户的覆盖物
	 * 
	 * @return 用户覆盖物的集合
	 */
	private List<OverlayItem> getGeoList() {
		List<OverlayItem> geoList = new ArrayList<OverlayItem>();

		// A null or empty list yields no markers and is left as given.
		if (list == null || list.isEmpty()) {
			return geoList;
		}
		// The overlay keeps the users it shows, so an item's index is its user's index.
		List<IMMsgUserPosChangeNotify> shown = new ArrayList<IMMsgUserPosChangeNotify>();
		for (IMMsgUserPosChangeNotify user : list) {
			// A user at latitude or longitude of 0 or below, e.g. (0, 116.4), gets no marker and
			// is dropped from list.
			if (user.getLat() > 0 && user.getLon() > 0) {
				GeoPoint point = new GeoPoint((int) (user.getLat() * 1E6),
						(int) (user.getLon() * 1E6));
				geoList.add(new OverlayItem(point, "preson", "preson_detail"));
				shown.add(user);
			}
		}
		list = shown;

		return geoList;
	}

	// 在当前位置附近生成随机用户
	private void getUser() {
		if (DriveToApplication.myLocation != null) {
			for (int i = 0; i < 10; i++) {
				final IMMsgUserPosChangeNotify user = new IMMsgUserPosChangeNotify();
				if (i % 2 == 0) {
					double lat = DriveToApplication.myLocation.getLatitude()
							+ Math.round(Math.random() * 99) * 0.001;
					double lon = DriveToApplication.myLocation.getLongitude()
							- Math.round(Math.random() * 99) * 0.001;
					user.setLat(lat);
					user.setLon(lon);
				} else if (i % 3 == 0) {
					double lat = DriveToApplication.myLocation.getLatitude()
							- Math.round(Math.random() * 99) * 0.001;
					double lon = DriveToApplication.myLocation.getLongitude()
							+ Math.round(Math.random() * 99) * 0.001;
					user.setLat(lat);
					user.setLon(lon);
				} else {
					double lat = DriveToApplication.myLocation.getLatitude()
							+ Math.round(Math.random() * 99) * 0.001;
					double lon = DriveToApplication.myLocation.getLongitude()
							+ Math.round(Math.random() * 99) * 0.001;
					user.setLat(lat);
					user.setLon(lon);
				}

				list.add(user);
			}
		}
	}

	public void showDialog() {
	}

	public void showFocus() {
		if (list == null || list.isEmpty()) {
			return;
		}

		int count = list.size();
		for (int i = 0; i < count; i++) {
			// Every matching user is tapped in turn, so with duplicate ids the last one ends up
			// focused.
			if (list.get(i).getUserId() == focus_id) {
				onTap(i);
			}
		}
	}

	public Point getPoint(MapView map, GeoPoint pt) {
		// Pixel position of pt under the map's current projection, in a new Point on each call.
		Projection pro = map.getProjection();
		Point outP = new Point();
		pro.toPixels(pt, outP);
		return outP;
	}

	private void setFocusUser(int user_id) {
		// Role 0 writes the driver screen's focus and role 1 the passenger screen's; other roles
		// write nothing.
		if (DriveToApplication.role == 0) {
			DriverMapActivity.focus_id = user_id;
		} else if (DriveToApplication.role == 1) {
			PassengerMapActivity.focus_id = user_id;
		}
	}
}
