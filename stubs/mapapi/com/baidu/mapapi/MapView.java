// Stand-in for the map SDK (com.baidu.mapapi). The real view is a tile renderer; this one keeps a
// centre and a zoom, draws its overlays, places child views (such as a bubble) at their map
// points through a plain linear projection, and hands taps to its overlays, topmost first.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();
	private final Projection projection = new LinearProjection();
	private int centerLatE6;
	private int centerLonE6;
	private int zoom = 12;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDrawOverlayWhenZooming(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLatE6, centerLonE6);
	}

	/** Micro-degrees per pixel at the current zoom: 18 is the closest, each step halves it. */
	private double scale() {
		return Math.pow(2, 18 - zoom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			List<Overlay> list = new ArrayList<Overlay>(overlays);
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams p = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = p.x;
			int y = p.y;
			if (p.point != null) {
				Point at = projection.toPixels(p.point, null);
				x += at.x;
				y += at.y;
			}
			if (p.alignment == LayoutParams.BOTTOM_CENTER) {
				x -= w / 2;
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0,
				LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP_LEFT = 51;
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}

	public class MapController {
		public int setZoom(int level) {
			zoom = Math.max(3, Math.min(18, level));
			requestLayout();
			invalidate();
			return zoom;
		}

		public void animateTo(GeoPoint point) {
			setCenter(point);
		}

		public void setCenter(GeoPoint point) {
			centerLatE6 = point.getLatitudeE6();
			centerLonE6 = point.getLongitudeE6();
			requestLayout();
			invalidate();
		}

		/** Picks the closest zoom at which both spans fit in the view. */
		public void zoomToSpan(int latSpanE6, int lonSpanE6) {
			int w = Math.max(1, getWidth());
			int h = Math.max(1, getHeight());
			int level = 18;
			while (level > 3 && (latSpanE6 > h * Math.pow(2, 18 - level)
					|| lonSpanE6 > w * Math.pow(2, 18 - level))) {
				level--;
			}
			setZoom(level);
		}
	}

	private class LinearProjection implements Projection {
		public Point toPixels(GeoPoint point, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = getWidth() / 2 + (int) ((point.getLongitudeE6() - centerLonE6) / scale());
			out.y = getHeight() / 2 - (int) ((point.getLatitudeE6() - centerLatE6) / scale());
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint(centerLatE6 - (int) ((y - getHeight() / 2) * scale()),
					centerLonE6 + (int) ((x - getWidth() / 2) * scale()));
		}
	}
}
