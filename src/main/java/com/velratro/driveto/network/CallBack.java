/*
 * Single-method listener that receives a finished request's result as a string.
 */
package com.velratro.driveto.network;

public interface CallBack {
	public void onFinished(String string);
}
