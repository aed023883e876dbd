/*
 * Callback pair, told when a wheel's scrolling starts and when it finishes.
 */
package com.velratro.driveto.custom.control.wheel.widget;

import com.velratro.driveto.custom.ui.WheelView;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);


	void onScrollingFinished(WheelView wheel);
}
