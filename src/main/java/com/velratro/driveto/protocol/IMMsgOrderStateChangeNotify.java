/*
 * Decodes a 63-byte order-state notification body into typed fields. The byte[] constructor reads
 * each field at a fixed offset and keeps the raw phone and name bytes. It then decodes those bytes
 * as GB2312 text into the String fields that the getters return. IMPacket.parseMsg looks up a
 * byte[] constructor like this one by reflection. getBytes returns null, and the setters only
 * overwrite the decoded values, so instances serve for reading received data.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.io.UnsupportedEncodingException;

public class IMMsgOrderStateChangeNotify implements IMMsg
{
	// 63
	public static final int Length = 63;

	private int orderId;
	private int clientUserId;
	private int driverUserId;
	/**
	 * Raw fixed-width text bytes are kept as received, and the matching String fields below hold
	 * their decoded form.
	 */
	private byte[] clientPhoneBuff; //11
	private byte[] driverPhoneBuff; //11
	private byte[] clientNameBuff; //4
	private byte[] driverNameBuff; //4
	private double lat; //8
	private double lon; //8
	private int leftSecond; //4
	private byte orderStatus;
	
	
	private String clientPhone;
	private String driverPhone;
	private String clientName;
	private String driverName;
		
	public IMMsgOrderStateChangeNotify( )
	{
	}
	
	public IMMsgOrderStateChangeNotify( byte[] buff )
	{
		// Each offset is the previous one plus the width just read; for example, the client phone
		// starts at 12, so the driver phone starts at 12 + 11 = 23. Numeric fields pass true to
		// splitBytes and raw byte fields pass false.
		int sIndex = 0;
		orderId = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes(buff, 4, sIndex, true) );
		sIndex = 4;
		clientUserId= ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes(buff, 4, sIndex, true) );
		sIndex = 8;
		driverUserId= ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes(buff, 4, sIndex, true) );
		sIndex = 12;
		clientPhoneBuff = ProtocolUtil.splitBytes( buff, 11, sIndex, false );
		sIndex = 23;
		driverPhoneBuff = ProtocolUtil.splitBytes( buff, 11, sIndex, false );
		sIndex = 34;
		clientNameBuff = ProtocolUtil.splitBytes( buff, 4, sIndex, false );
		sIndex = 38;
		driverNameBuff = ProtocolUtil.splitBytes( buff, 4, sIndex, false );
		sIndex = 42;
		lat = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes(buff, 8, sIndex, true) );
		sIndex = 50;
		lon = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes(buff, 8, sIndex, true) );
		sIndex = 58;
		leftSecond = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes(buff, 4, sIndex, true) );
		sIndex = 62;
		// The final byte, at offset 62, is the order status, taken as a single raw byte.
		this.orderStatus = ProtocolUtil.splitBytes( buff, 1, sIndex, false )[ 0 ];
		
		// trim drops leading and trailing characters up to U+0020, so NUL or space padding in a
		// fixed-width field is removed; for example, an 8-digit phone in the 11-byte field comes
		// back as 8 characters.
		try 
		{
			clientPhone = new String( clientPhoneBuff, "gb2312" ).trim();
			driverPhone = new String( driverPhoneBuff, "gb2312" ).trim();
			clientName = new String( clientNameBuff, "gb2312" ).trim();
			driverName = new String( driverNameBuff, "gb2312" ).trim();
		} 
		catch (UnsupportedEncodingException e) 
		{
			// If the platform lacks the GB2312 charset, the first decode already throws, so all
			// four strings stay null.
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

	public int getOrderId() 
	{
		return orderId;
	}
	
	public int getClientUserId() 
	{
		return clientUserId;
	}
	
	public int getDriverUserId() 
	{
		return driverUserId;
	}
	
	public int getLeftSecond()
	{
		return this.leftSecond;
	}
	
	public String getClientPhone()
	{
		return clientPhone;
	}
	
	public String getDriverPhone()
	{
		return driverPhone;
	}
	
	public String getClientName()
	{
		return clientName;
	}
	
	public String getDriverName()
	{
		return driverName;
	}
	
	public double getLat() 
	{
		return lat;
	}

	public double getLon() 
	{
		return lon;
	}
	
	public byte getOrderStatus()
	{
		return this.orderStatus;
	}
	
	public void setOrderId(int orderId) 
	{
		this.orderId = orderId;
	}
	
	public void setClientUserId(int clientUserId) 
	{
		this.clientUserId = clientUserId;
	}
	
	public void setDriverUserId(int driverUserId) 
	{
		this.driverUserId = driverUserId;
	}

	public void setLat(double lat) 
	{
		this.lat = lat;
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}
	
	public void setLeftSecond(int leftSecond)
	{
		this.leftSecond = leftSecond;
	}
	
	public void setOrderStatus(byte orderStatus) 
	{
		this.orderStatus = orderStatus;
	}
	
	/**
	 * This replaces only the decoded string; clientPhoneBuff keeps the bytes read from the wire.
	 */
	public void setClientPhone(String clientPhone)
	{
		this.clientPhone = clientPhone;
	}
	
	public void setDriverPhone(String driverPhone)
	{
		this.driverPhone = driverPhone;
	}
	
	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}
	
	public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}
}
