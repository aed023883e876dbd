/*
 * Text-based wheel item source: item count, a string per index, and maximum length.
 */
package com.velratro.driveto.custom.control.wheel.widget;

public interface WheelAdapter {


	int getItemsCount();


	String getItem(int index);


	int getMaximumLength();
}
