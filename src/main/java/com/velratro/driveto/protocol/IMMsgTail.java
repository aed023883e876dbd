/*
 * Produces the fixed 2-byte trailer that IMPacket appends after the message body. getBytes
 * rebuilds it from 0x0404 on every call.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgTail implements IMMsg
{
	public static final int Length = 2;
	
	public IMMsgTail()
	{
	}
	
	@Override
	public byte[] getBytes() 
	{
		short iTail = 0x0404;
		return ProtocolUtil.reverseArray( ProtocolUtil.shortToBytes( iTail ) );
	}
	
	@Override
	public int getLength() 
	{
		return Length;
	}
}
