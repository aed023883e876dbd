/*
 * Watches touches on a ListView. A press made while the list is scrolled to the top records its y,
 * and a release far enough below that point fires the listener once; onRefreshComplete re-arms it.
 * Every event still goes on to ListView, so scrolling works as usual.
 */
package com.velratro.driveto.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新列表：在列表顶部向下拉过一段距离后松手，调用 onRefresh
 */
public class DropDownRefreshListView extends ListView {
	/**
	 * Measured in dp and scaled by screen density on release, e.g. 80 × 2.0 = 160 px on a
	 * density-2 screen.
	 */
	private static final int PULL_DISTANCE = 80;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;
	/**
	 * -1 marks a gesture that did not start at the top, and such a gesture can never trigger a
	 * refresh.
	 */
	private float startY = -1;
	private boolean refreshing = false;

	public DropDownRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && event.getY() - startY > PULL_DISTANCE * getResources().getDisplayMetrics().density
					&& !refreshing && refreshListener != null) {
				refreshing = true;
				refreshListener.onRefresh();
			}
			startY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
