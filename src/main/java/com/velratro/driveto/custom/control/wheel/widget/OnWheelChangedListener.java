/*
 * Callback receiving a wheel along with its old and new values.
 */
package com.velratro.driveto.custom.control.wheel.widget;

import com.velratro.driveto.custom.ui.WheelView;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
