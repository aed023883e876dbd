/*
 * Map overlay with one marker at the own position from DriveToApplication.myLocation and a popup
 * labelled 我的位置. Tapping the marker places and shows the popup, while a map tap hides it. Both
 * paths write the shown state into the map screen that DriveToApplication.role selects.
 */
package com.velratro.driveto.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.ui.DriverMapActivity;
import com.velratro.driveto.ui.PassengerMapActivity;

import java.util.ArrayList;
import java.util.List;

public class LocaOverItem extends ItemizedOverlay<OverlayItem> {

	/**
	 * Holds exactly one item, added in the constructor, so index 0 is the only valid index.
	 */
	List<OverlayItem> mGeolist = new ArrayList<OverlayItem>();
	private Context context = null;
	private int activity_flag = 0;
	private boolean my_location_show = true;
	private View my_pop_view = null;
	private MapView mapView = null;

	/**
	 * 自己位置覆盖物构造函数
	 */
	public LocaOverItem(Drawable marker, Context context, MapView mapView,
			View my_pop_view, boolean my_location_show, boolean takeOrder) {
		super(boundCenterBottom(marker));
		this.context = context;
		this.mapView = mapView;
		this.my_pop_view = my_pop_view;
		this.my_location_show = my_location_show;
		// The item must be in the list before populate(), which reads size() and createItem().
		mGeolist.add(getLocaOverItem());
		populate();

		// Outside order mode, a requested popup opens at once by tapping the only item in code.
		if (!takeOrder && this.my_location_show) {
			onTap(0);
		}
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mGeolist.get(i);
	}

	@Override
	public int size() {
		return mGeolist.size();
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		// Hiding runs before super.onTap, so a tap that the superclass routes to onTap(int) for
		// the marker ends with the popup shown again.
		my_location_show = false;
		setLocationShow(my_location_show);
		my_pop_view.setVisibility(View.GONE);
		return super.onTap(pt, mapView);
	}

	@Override
	protected boolean onTap(int i) {
		my_location_show = true;
		setLocationShow(my_location_show);
		final TextView topTxv = (TextView) my_pop_view.findViewById(R.id.top_txv);
		final TextView bottomTxv = (TextView) my_pop_view.findViewById(R.id.bottom_txv);
		bottomTxv.setVisibility(View.GONE);
		topTxv.setText("我的位置");

		if (my_location_show) {
			setFocus(mGeolist.get(i));
			// With display metrics the offsets scale with density, e.g. density 2.0 gives (-10,
			// -80) pixels for role 0; without them fixed pixel offsets apply. Any other role skips
			// the layout update but the popup is still shown.
			if (DriveToApplication.dm != null) {
				float density = DriveToApplication.dm.density;
				if (DriveToApplication.role == 0) {
					mapView.updateViewLayout(
							my_pop_view,
							new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, mGeolist
											.get(i).getPoint(),
									(int) (-5 * density),
									(int) (-40 * density),
									MapView.LayoutParams.BOTTOM_CENTER));
				} else if (DriveToApplication.role == 1) {
					mapView.updateViewLayout(
							my_pop_view,
							new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, mGeolist
											.get(i).getPoint(),
									(int) (-4 * density),
									(int) (-50 * density),
									MapView.LayoutParams.BOTTOM_CENTER));
				}
			} else {
				if (DriveToApplication.role == 0) {
					mapView.updateViewLayout(
							my_pop_view,
							new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, mGeolist
											.get(i).getPoint(), -8, -60,
									MapView.LayoutParams.BOTTOM_CENTER));
				} else if (DriveToApplication.role == 1) {
					mapView.updateViewLayout(
							my_pop_view,
							new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, mGeolist
											.get(i).getPoint(), -8, -75,
									MapView.LayoutParams.BOTTOM_CENTER));
				}
			}
			my_pop_view.setVisibility(View.VISIBLE);
		} else {
			my_pop_view.setVisibility(View.GONE);
		}

		return super.onTap(i);
	}

	/**
	 * 获取自己位置覆盖物
	 */
	private OverlayItem getLocaOverItem() {
		GeoPoint point = null;
		// 获取经纬度
		double lat = 0;
		double lon = 0;
		// Without a known location the item is built with a null point.
		if (DriveToApplication.myLocation != null) {
			lat = DriveToApplication.myLocation.getLatitude();
			lon = DriveToApplication.myLocation.getLongitude();

			// Degrees become integer microdegrees, e.g. 30.5 gives 30500000.
			point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		}
		return new OverlayItem(point, "my_loca", "location_address");
	}

	private void setLocationShow(boolean flag) {
		// Role 0 writes the driver screen's flag and role 1 the passenger screen's; any other role
		// writes nothing.
		if (DriveToApplication.role == 0) {
			DriverMapActivity.my_location_show = flag;
		} else if (DriveToApplication.role == 1) {
			PassengerMapActivity.my_location_show = flag;
		}
	}

}
