/*
 * Callback receiving a wheel and the index of the clicked item.
 */
package com.velratro.driveto.custom.control.wheel.widget;

import com.velratro.driveto.custom.ui.WheelView;

public interface OnWheelClickedListener {

	void onItemClicked(WheelView wheel, int itemIndex);
}
