/*
 * Adapts an internal record list to a ListView; each row is the cashrecord_item layout, inflated
 * once and reused after that.
 */
package com.velratro.driveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velratro.driveto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值提现记录列表的适配器；没有记录来源，所以列出的是它持有的记录（没有）
 */
public class CashRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Count and item lookups read this list; getItem throws IndexOutOfBoundsException for a
	 * position outside it.
	 */
	private List<Object> records = new ArrayList<Object>();

	public CashRecordAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is returned unchanged; a new row is inflated against parent without being
		// attached, so it takes its layout params from parent.
		return convertView != null ? convertView : inflater.inflate(R.layout.cashrecord_item, parent, false);
	}
}
