/*
 * Encodes a position refresh request into a fixed 25-byte body: a 4-byte session id, a 4-byte user
 * id, a 1-byte role, then 8-byte latitude and longitude (4 + 4 + 1 + 8 + 8 = 25). The constructor
 * sets the values once, and getBytes writes them in that order.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgRefreshPos implements IMMsg
{
	// 25
	public static final int Length = 25; 
	
	private int sId;
	private int userId;
	private byte roleId;
	private double lat;
	private double lon;
	
	
	public IMMsgRefreshPos( )
	{}
	
	public IMMsgRefreshPos( int sId, int userId, byte roleId, double lat, double lon )
	{ 
		this.sId = sId; 
		this.userId = userId;
		this.roleId = roleId;
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public int getLength() 
	{
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		byte[] buff = new byte[ Length ];
		// dstPos is reassigned from each arraycopy call and carries the write position from field
		// to field, so the fields start at 0, 4, 8, 9 and 17.
		int dstPos = 0;
		byte[] bytes = null;

		// Each int and double is converted to bytes and passed through reverseArray before it is
		// copied, the same treatment every multi-byte field gets in these encoders.
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.sId ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.userId ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		bytes = new byte[ 1 ];
		bytes[ 0 ] = this.roleId;
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.doubleToBytes( this.lat ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.doubleToBytes( this.lon ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		return buff;
	}
}
