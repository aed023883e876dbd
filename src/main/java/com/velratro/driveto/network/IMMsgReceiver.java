/*
 * Base broadcast receiver for IM protocol messages. Its static helpers map a 16-bit message ID to
 * an intent action and build filters from those actions. Senders put a status, a message or an
 * error code under the listed extra keys. Subclasses must implement onReceive.
 */
package com.velratro.driveto.network;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class IMMsgReceiver extends BroadcastReceiver {
	private static final String ACTION_PREFIX = "com.velratro.driveto.network.ACTION_RECIVE_MSG_";
	private static final short INVALID_MSG_ID = 0;

	public static final String RECEIVER_STATUS = "receiver_status";
	public static final String RECEIVER_MSG = "receiver_msg";
	public static final String RECEIVER_ERROR_CODE = "receiver_error_code";

	public static final int RECEIVER_STATUS_FINISHED = 1;
	public static final int RECEIVER_STATUS_ERROR = 2;

	/**
	 * 注册 所有监听命令，主要是 命令 + 执行结果命令
	 * 
	 * @param requestMsgId
	 * @param responseMsgId
	 * @return
	 */
	public static IntentFilter makeIntentFilter(Short requestMsgId,
			Short responseMsgId) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(makeAction(requestMsgId));
		intentFilter.addAction(makeAction(responseMsgId));
		// Every filter also matches the action for message ID 0, so a receiver gets broadcasts
		// sent for that ID as well as its own.
		intentFilter.addAction(makeAction(INVALID_MSG_ID));
		return intentFilter;
	}

	public static IntentFilter makeIntentFilter(Short responseMsgId) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(makeAction(responseMsgId));
		intentFilter.addAction(makeAction(INVALID_MSG_ID));
		return intentFilter;
	}

	/**
	 * The ID is appended in decimal; for example, 258 yields the prefix followed by "258".
	 */
	public static String makeAction(Short commandId) {
		return ACTION_PREFIX + commandId;
	}
}
