/*
 * Supplies WheelView rows from an array: each index becomes a centred black TextView showing the
 * element's toString(), and padding positions get the same styling with empty text. A recycled
 * view is reused only when it is a TextView.
 */
package com.velratro.driveto.custom.control.wheel.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 数组滚轮适配器：每一项是显示数组元素的 TextView
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private Context context;
	private T[] items;
	/**
	 * Text size in sp, applied each time a row is built or reused, so a change shows only on rows
	 * produced after it.
	 */
	private int textSize = 18;
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = textView(convertView);
		// index must lie in 0..items.length-1, and a null element throws NullPointerException
		// here.
		view.setText(items[index].toString());
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = textView(convertView);
		view.setText("");
		return view;
	}

	private TextView textView(View convertView) {
		// A convertView that is not a TextView is ignored and a new view is made instead.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setTextSize(textSize);
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
