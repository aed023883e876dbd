// Stand-in for the map SDK (com.baidu.mapapi): an overlay of markers; a tap on a marker goes to
// onTap(index).
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public void setFocus(Item item) {
		focus = item;
	}

	protected boolean onTap(int index) {
		return true;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			GeoPoint p = items.get(i).getPoint();
			if (p == null) {
				continue;
			}
			Point at = mapView.getProjection().toPixels(p, null);
			Rect r = new Rect(marker.getBounds());
			r.offset(at.x, at.y);
			if (r.contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Rect bounds = new Rect(marker.getBounds());
		for (Item item : items) {
			if (item.getPoint() != null) {
				Point at = mapView.getProjection().toPixels(item.getPoint(), null);
				marker.setBounds(bounds.left + at.x, bounds.top + at.y, bounds.right + at.x, bounds.bottom + at.y);
				marker.draw(canvas);
			}
		}
		marker.setBounds(bounds);
	}
}
