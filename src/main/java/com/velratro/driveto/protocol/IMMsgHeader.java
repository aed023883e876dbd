/*
 * Two-byte message header: the fixed value 0x0101 from shortToBytes, reversed, the same for every
 * message.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgHeader implements IMMsg {
	public static final int Length=2;
	
	
	@Override
	public byte[] getBytes(){
		return ProtocolUtil.reverseArray(ProtocolUtil.shortToBytes((short) 0x0101));
		
	}
	
	@Override
	public int getLength() {
		return Length;
	}
}
