/*
 * Decodes the 5-byte reply to registration into a result byte and a session id, which getRes and
 * getsId return. getBytes returns null.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgRegToIMServerReply implements IMMsg
{
	// 5
	public static final int Length = 5;
	
	private byte res;
	private int sId;
	
	public IMMsgRegToIMServerReply( )
	{}
	
	public IMMsgRegToIMServerReply( byte[] buff )
	{
		// 0		byte 注册结果
		// 1 - 4	int SessionID
		this.res = ProtocolUtil.splitBytes( buff, 1, 0, false )[0];
		// The int is read from offset 1, directly after the result byte, with no padding between
		// them.
		this.sId = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, 1, true ) );
	}
	
	@Override
	public int getLength() {
		return Length;
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

	public byte getRes()
	{
		return this.res;
	}
	
	public int getsId() {
		return sId;
	}
}
