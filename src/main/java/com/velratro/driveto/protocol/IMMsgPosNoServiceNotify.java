/*
 * Decodes a 20-byte body holding a user id int at offset 0, then an 8-byte latitude at 4 and an
 * 8-byte longitude at 12. Each field is read with splitBytes' true flag. getBytes returns null, so
 * the class only reads received data.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgPosNoServiceNotify implements IMMsg
{
	// 20
	public static final int Length = 20;
	
	private int userId;
	private double lat;
	private double lon;
	
	public IMMsgPosNoServiceNotify( )
	{}
	
	public IMMsgPosNoServiceNotify( byte[] buff )
	{
		userId = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes(buff, 4, 0, true ) );

		int sIndex = 4;
		lat = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes(buff, 8, sIndex, true) );

		sIndex = 12;
		lon = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes(buff, 8, sIndex, true) );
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
	
	public int getUserId()
	{
		return this.userId;
	}
	
	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
