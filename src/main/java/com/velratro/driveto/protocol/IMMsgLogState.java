/*
 * Serializes a login-state change into 9 bytes. Session id and user id go first, each the reversed
 * output of intToBytes, then the state byte at offset 8.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

/**
 * 用户登陆状态改变
 * 
 */
public class IMMsgLogState implements IMMsg {
	public static final int Length=4*2+1;
	private int sID;
	private int userID;
	private byte logState;
	
	public IMMsgLogState(){}
	public IMMsgLogState(int sID, int userID, byte logState) {
		this.sID = sID;
		this.userID = userID;
		this.logState = logState;
	}

	@Override
	public int getLength() {
		return Length;
	}

	@Override
	public byte[] getBytes() {
		byte[] buff=new byte[Length];
		int dstPos = 0;
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(sID)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(userID)), buff, dstPos, 4);
		// Offset 8 plus one byte reaches Length, so the returned position is dropped.
		ProtocolUtil.arraycopy(new byte[]{logState}, buff, dstPos, 1);
		return buff;
	}
}
