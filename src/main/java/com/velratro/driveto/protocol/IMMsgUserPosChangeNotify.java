/*
 * Decodes a 25-byte notification of a user's position: user id, role byte, a 4-byte name, latitude
 * and longitude. The name bytes are kept raw and also decoded as GB2312 into name. tip is not read
 * from the buffer; it stays 0 unless setTip changes it.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.io.UnsupportedEncodingException;

public class IMMsgUserPosChangeNotify implements IMMsg
{
	/**
	 * 4 + 1 + 4 + 8 + 8 = 25, matching the offsets 0, 4, 5, 9 and 17 read below.
	 */
	public static final int Length = 25;
	
	private int tip;
	private int userId;
	private byte roleId;
	private byte[] nameBuff; //4
	private double lat;
	private double lon;
	
	private String name;
	
	public IMMsgUserPosChangeNotify( )
	{
		tip = 0;
	}
	
	public IMMsgUserPosChangeNotify( byte[] buff )
	{
		userId = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, 0, true ) );
		roleId = ProtocolUtil.splitBytes( buff, 1, 4, false )[ 0 ];
		nameBuff = ProtocolUtil.splitBytes( buff, 4, 5, false );
		lat = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes( buff, 8, 9, true ) );
		lon = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes( buff, 8, 17, true ) );

		try 
		{
			// Unlike the order-state notice, the name is not trimmed, so padding bytes in the
			// 4-byte field remain as characters in the string. If GB2312 is unavailable, name
			// stays null.
			name = new String( nameBuff, "gb2312" );
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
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
	
	public int getUserId() {
		return userId;
	}

	public byte getRoleId() {
		return roleId;
	}

	public byte[] getNameBuff() {
		return nameBuff;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getName() {
		return name;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setRoleId(byte roleId) {
		this.roleId = roleId;
	}

	public void setNameBuff(byte[] nameBuff) {
		this.nameBuff = nameBuff;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}
	
	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTip() {
		return tip;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}
}
