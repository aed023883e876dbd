/*
 * Decodes the one-byte heartbeat reply from offset 0 of the body. It is only decoded, so getBytes
 * returns null.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

/**
 * 登录心跳包返回
 * */
public class IMMsgLoginHeartBeatReply implements IMMsg {
	public static final int Length=1;
	private byte returnByte;
	
	public IMMsgLoginHeartBeatReply(byte[] buff){
		this.returnByte=ProtocolUtil.splitBytes(buff, 1, 0, false)[0];
	}
	@Override
	public int getLength()
	{
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		return null;
	}

	public byte getReturnByte() {
		return returnByte;
	}
	@Override
	public String toString() {
		// %d shows the byte as signed, so 0xFF prints as -1.
		return String.format("[returnByte:%d]", returnByte);
	}


}
