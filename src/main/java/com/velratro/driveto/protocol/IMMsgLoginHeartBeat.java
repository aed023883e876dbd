/*
 * Serializes the 8-byte login heartbeat: session id, then user id, each the reversed output of
 * intToBytes.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

/**
 * 登录心跳包
 * */
public class IMMsgLoginHeartBeat implements IMMsg {
	public static final int Length=4*2;
	private int sId;
	private int userId;
	
	/**
	 * Both ids stay 0 unless the two-argument constructor sets them.
	 */
	public IMMsgLoginHeartBeat(){
		
	}
	
	public IMMsgLoginHeartBeat(int sId, int userId) {
		this.sId = sId;
		this.userId = userId;
	}

	@Override
	public int getLength() 
	{
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		byte[] buff=new byte[Length];
		int dstPos=0;
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(sId)), buff, dstPos, 4);
		// userId fills offsets 4–7, ending exactly at Length.
		ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(userId)), buff, dstPos, 4);
		return buff;
	}

	public int getsId() {
		return sId;
	}

	public int getUserId() {
		return userId;
	}
}
