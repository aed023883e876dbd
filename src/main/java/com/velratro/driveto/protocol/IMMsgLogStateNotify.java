/*
 * Decodes the 5-byte login-state notice: user id from offsets 0–3 and the state byte at offset 4.
 * It is only decoded, so getBytes returns null.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

/**
 * 用户登录状态改变通知
 * */
public class IMMsgLogStateNotify implements IMMsg {
	public static final int Length=4+1;
	private int userId;
	private byte logState;
	
	public IMMsgLogStateNotify(){}
	public IMMsgLogStateNotify(byte[] buff){
		this.userId=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 0, true));
		this.logState=ProtocolUtil.splitBytes(buff, 1, 4, false)[0];
	}
	
	@Override
	public int getLength(){
		return Length;
	}

	@Override
	public byte[] getBytes() {
		return null;
	}
	public int getUserId() {
		return userId;
	}

	public byte getLogState() {
		return logState;
	}
}
