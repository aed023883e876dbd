/*
 * Turns results from the UDP layer into in-app broadcasts. A received packet is parsed and
 * broadcast under the action for its message ID with a finished status and the message. An error
 * is broadcast under the action for the failed ID with an error status and the return code. A
 * receiver that uses an IMMsgReceiver filter for that ID gets both and tells them apart by the
 * status extra.
 */
package com.velratro.driveto.network;

import android.content.Intent;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.protocol.IMMsg;
import com.velratro.driveto.protocol.IMPacket;
import com.velratro.driveto.util.LogHelper;

public class JniUdpCallBack {

	public void onFinished(byte[] buff) {
		IMPacket packet = new IMPacket(buff);
		short cmd = packet.getCommand().getMessageID();
		IMMsg msg = packet.getMsg();
		String action = IMMsgReceiver.makeAction(cmd);
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra(IMMsgReceiver.RECEIVER_STATUS,
				IMMsgReceiver.RECEIVER_STATUS_FINISHED);
		intent.putExtra(IMMsgReceiver.RECEIVER_MSG, msg);
		// Limiting the intent to this app's package keeps the broadcast from reaching other apps.
		intent.setPackage(DriveToApplication.app.getPackageName());
		DriveToApplication.app.sendBroadcast(intent);
		
		LogHelper.addLog(String.format("recive msg finished: %s | %#x",
				msg.getClass().getName(), cmd));
		LogHelper.logObject(msg);
	}

	public void onError(int msgId, int retValue) {
		// The ID is logged twice, in decimal and in hex (%#x).
		LogHelper.addLog(String.format(
				"recive msg error: %1$d | %1$#x ;retValue:%2$d", msgId,
				retValue));
		// The cast keeps only the low 16 bits, so an ID of 0x10001 maps to the action for 1.
		String action = IMMsgReceiver.makeAction((short) msgId);
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra(IMMsgReceiver.RECEIVER_STATUS,
				IMMsgReceiver.RECEIVER_STATUS_ERROR);
		intent.putExtra(IMMsgReceiver.RECEIVER_ERROR_CODE, retValue);
		intent.setPackage(DriveToApplication.app.getPackageName());
		DriveToApplication.app.sendBroadcast(intent);
	}
}
