/*
 * Encodes a user position change as a 25-byte body with the same layout as the position refresh
 * request: session id, user id, role byte, latitude and longitude. All values come from the
 * constructor.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgUserPosChange implements IMMsg
{
	// 25
	public static final int Length = 25; 
	
	private int sID;
	private int userID;
	private byte roleId;
	private double lat;
	private double lon;
	
	
	public IMMsgUserPosChange( )
	{
	}
	
	public IMMsgUserPosChange(  int sID, int userID, byte roleId, double lat, double lon)
	{ 
		this.sID = sID; 
		this.userID = userID;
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
		// Fields start at 0, 4, 8, 9 and 17, and the last double ends at 25, exactly filling the
		// array. Any added field needs Length raised first, or the copy runs past the end of buff.
		byte[] buff = new byte[ Length ];
		int dstPos = 0;
		byte[] bytes = null;

		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.sID ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.userID ) );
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
