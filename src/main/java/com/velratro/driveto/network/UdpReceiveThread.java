/*
 * Ticker thread that wakes once a second while the static flag stays true and sends an empty
 * message with code 1 to TestActivity's handler.
 */
package com.velratro.driveto.network;

import com.velratro.driveto.protocol.IMPacket;
import com.velratro.driveto.ui.TestActivity;

import java.util.ArrayList;
import java.util.List;

public class UdpReceiveThread extends Thread {

	public static List<IMPacket> dataList = new ArrayList<IMPacket>();
	public static boolean flag = true;

	@Override
	public void run() {
		// flag is static, so setting it to false stops every running instance after its current
		// sleep.
		while (flag) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 每秒通知界面刷新
			TestActivity.activity.mHandler.sendEmptyMessage(1);
		}
	}
}
