/*
 * Decodes the 67-byte order notification into typed fields. The byte-array constructor reads every
 * field at a fixed offset and keeps the raw phone and name slots. It then decodes those slots as
 * GB2312 strings. The object is only decoded, so getBytes returns null and there are no setters.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.io.UnsupportedEncodingException;

/**
 * 下单通知
 * 
 */
public class IMMsgClientOrderNotify implements IMMsg
{
	/**
	 * Worked: five ints (20), two 11-byte phones (22), two 4-byte names (8), two doubles (16) and
	 * the status byte give 67.
	 */
	public static final int Length=4*2+11*2+4*2+8*2+4*3+1;
	private int orderId;
	private int clientUserId;
	private int driverUserId;
	private byte[] clientPhoneNoBuff;
	private byte[] driverPhoneNoBuff;
	private byte[] clientNameBuff;
	private byte[] driverNameBuff;
	private double lat;
	private double lon;
	private int tip;
	private int leftSecond;
	/** 订单当前状态 */
	private byte orderStatus;
	private String clientPhone;
	private String driverPhone;
	private String clientName;
	private String driverName;
	
	public IMMsgClientOrderNotify()
	{
		
	}
	
	public IMMsgClientOrderNotify(byte[] buff)
	{
		// buff must start at the body. Offsets are 0 order, 4 client, 8 driver, 12 and 23 phones,
		// 34 and 38 names, 42 and 50 coordinates, 58 tip, 62 seconds left and 66 status.
		this.orderId=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 0, true));
		this.clientUserId=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 4, true));
		this.driverUserId=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 8, true));
		// Text slots are split with false, numeric fields with true.
		this.clientPhoneNoBuff=ProtocolUtil.splitBytes(buff, 11, 12, false);
		this.driverPhoneNoBuff=ProtocolUtil.splitBytes(buff, 11, 23, false);
		this.clientNameBuff=ProtocolUtil.splitBytes(buff, 4, 34, false);
		this.driverNameBuff=ProtocolUtil.splitBytes(buff, 4, 38, false);
		this.lat=ProtocolUtil.bytesToDouble(ProtocolUtil.splitBytes(buff, 8, 42, true));
		this.lon=ProtocolUtil.bytesToDouble(ProtocolUtil.splitBytes(buff, 8, 50, true));
		this.tip=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 58, true));
		this.leftSecond=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 62, true));
		this.orderStatus=ProtocolUtil.splitBytes(buff, 1, 66, false)[0];	
		try
		{
			// trim removes every char up to U+0020, so trailing NUL padding goes with any spaces.
			// A slot that is all zeros becomes an empty string.
			this.clientPhone=new String(clientPhoneNoBuff,"gb2312").trim();
			this.driverPhone=new String(driverPhoneNoBuff,"gb2312").trim();
			this.clientName=new String(clientNameBuff,"gb2312").trim();
			this.driverName=new String(driverNameBuff,"gb2312").trim();
		}
		catch (UnsupportedEncodingException e)
		{
			// If GB2312 is unavailable the four strings stay null, while the numeric fields are
			// already set.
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

	public int getOrderId() {
		return orderId;
	}

	public int getClientUserId() {
		return clientUserId;
	}

	public int getDriverUserId() {
		return driverUserId;
	}

	public byte[] getClientPhoneNoBuff() {
		return clientPhoneNoBuff;
	}

	public byte[] getDriverPhoneNoBuff() {
		return driverPhoneNoBuff;
	}

	public byte[] getClientNameBuff() {
		return clientNameBuff;
	}

	public byte[] getDriverNameBuff() {
		return driverNameBuff;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public int getTip() {
		return tip;
	}

	public int getLeftSecond() {
		return leftSecond;
	}

	public byte getOrderStatus() {
		return orderStatus;
	}

	public String getClientPhone() {
		return clientPhone;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public String getClientName() {
		return clientName;
	}

	public String getDriverName() {
		return driverName;
	}	
}
