/*
 * Encodes a 26-byte registration body in this order: user id, role byte, latitude, longitude, an
 * int imId and a log-state byte (4 + 1 + 8 + 8 + 4 + 1 = 26). The constructor fixes the values,
 * getBytes serializes them, and the getters return the same values unchanged.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgRegToIMServer implements IMMsg
{
	// 26
	public static final int Length = 26;
	
	private int userId;
	private byte roleId;
	private double lat;
	private double lon;
	private int imId;
	private byte logState;
	
	public IMMsgRegToIMServer( )
	{}
	
	public IMMsgRegToIMServer( int userId, byte roleId, double lat, double lon, int imId, byte logState )
	{
		this.userId = userId;
		this.roleId = roleId;
		this.lat = lat;
		this.lon = lon;
		this.imId = imId;
		this.logState = logState;
	}
	
	@Override
	public int getLength() 
	{
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		// Fields start at 0, 5, 13, 21 and 25. Each single-byte field is wrapped in a 1-byte array
		// so that every field goes through the same arraycopy step.
		byte[] buff = new byte[ Length ];
		int dstPos = 0;
		byte[] bytes = null;

		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.userId ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		bytes = new byte[ 1 ];
		bytes[ 0 ] = this.roleId;
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
	
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.doubleToBytes( this.lat ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.doubleToBytes( this.lon ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		// imId follows the two doubles at offset 21 and uses the same reversed int encoding as
		// userId.
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.imId ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		
		bytes = new byte[ 1 ];
		bytes[ 0 ] = this.logState;
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		
		return buff;
	}
	
	public int getUserId() 
	{
		return userId;
	}

	public byte getRoleId() 
	{
		return roleId;
	}

	public double getLat() 
	{
		return lat;
	}

	public double getLon() 
	{
		return lon;
	}
	
	public int getImId()
	{
		return this.imId;
	}
	
	public byte getLogState()
	{
		return this.logState;
	}

}
