/*
 * Shows a window of visibleItems rows centred on currentItem, and rebuilds every child view from
 * the adapter when the adapter, the window size or the current item changes. Vertical drags move
 * the current item by whole row heights. Listeners hear only of changes made by dragging, not of
 * changes made through setCurrentItem.
 */
package com.velratro.driveto.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.velratro.driveto.custom.control.wheel.adapter.WheelViewAdapter;
import com.velratro.driveto.custom.control.wheel.widget.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示当前项周围的可见项，上下拖动改变当前项并通知监听者
 */
public class WheelView extends LinearLayout {
	private int visibleItems = 5;
	private int currentItem = 0;
	private WheelViewAdapter viewAdapter;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private float lastTouchY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 设置当前项（不通知监听者） */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		currentItem = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, index));
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private void rebuild() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		// Rows run from currentItem-half to currentItem+half, so an even count such as 4 still
		// shows 5 rows; positions outside the data get empty rows, e.g. current 0 with 5 visible
		// gives two blank rows on top.
		int half = visibleItems / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			View item = (i >= 0 && i < viewAdapter.getItemsCount()) ? viewAdapter.getItem(i, null, this)
					: viewAdapter.getEmptyItem(null, this);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Row height is the view height divided by visibleItems, kept at 1 px or more, so the
			// division below never divides by zero.
			int itemHeight = Math.max(1, getHeight() / Math.max(1, visibleItems));
			// Truncates toward zero: at 500 px with 5 rows (100 px each), dragging up 250 px gives
			// 2 steps forward.
			int steps = (int) ((lastTouchY - event.getY()) / itemHeight);
			if (steps != 0) {
				int old = currentItem;
				setCurrentItem(currentItem + steps);
				// Only the whole rows used are subtracted, so in that example the leftover 50 px
				// carries into the next move.
				lastTouchY -= steps * itemHeight;
				if (currentItem != old) {
					notifyChangingListeners(old, currentItem);
				}
			}
		}
		// Consumes every event so that move events keep arriving after the down.
		return true;
	}
}
