/*
 * Contract for a wheel's item source: an item count, a view for each index or an empty item,
 * possibly reusing convertView, and DataSetObserver registration.
 */
package com.velratro.driveto.custom.control.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {


	int getItemsCount();


	View getItem(int index, View convertView, ViewGroup parent);


	View getEmptyItem(View convertView, ViewGroup parent);


	void registerDataSetObserver(DataSetObserver observer);


	void unregisterDataSetObserver(DataSetObserver observer);

}
