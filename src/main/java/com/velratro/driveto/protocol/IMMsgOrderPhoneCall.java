/*
 * Serializes the 12-byte phone-call request for an order: order id, session id and user id. Each
 * is the reversed output of intToBytes. Order id comes first, unlike IMMsgLogState and the
 * heartbeat, which begin with session id.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

/**
 * 订单拨打电话
 * 
 */
public class IMMsgOrderPhoneCall implements IMMsg {
	public static final int Length=4*3;
	/** 订单ID */
	private int orderId; 
	/** 会话ID */
	private int	sId;  
	/** 当前用户ID */
	private int userId;  
	
	public IMMsgOrderPhoneCall(int orderId, int sId, int userId) {
		this.orderId = orderId;
		this.sId = sId;
		this.userId = userId;
	}

	@Override
	public int getLength() {
		return Length;
	}

	@Override
	public byte[] getBytes() {
		byte[] buff=new byte[Length];
		int dstPos=0;
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(orderId)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(sId)), buff, dstPos, 4);
		// userId ends at offset 12, equal to Length.
		ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(userId)), buff, dstPos, 4);
		return buff;
	}
}
