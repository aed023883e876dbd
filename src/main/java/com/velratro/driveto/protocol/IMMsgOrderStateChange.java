/*
 * Serializes the 45-byte order-state-change request. Fields are written in this order: order id,
 * session id, user id, role byte, an 11-byte phone slot, a 4-byte name slot, latitude, longitude
 * and the status byte. dstPos advances by each slot size. Ints and doubles are converted and
 * byte-reversed, and strings are encoded to bytes first. getBytes reads the fields at call time,
 * so setters change what it writes next.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.nio.charset.Charset;

/**
 * 订单状态改变
 * 
 */
public class IMMsgOrderStateChange implements IMMsg {
	/**
	 * Worked: three ints (12), role 1, phone 11, name 4, two doubles (16) and status 1 give 45.
	 */
	public static final int Length=4*3+1+11+4+8*2+1;
	private int orderId;
	private int sId;
	private int userId;
	private byte roleId;
	private String phone;
	private String name;
	private double lat;
	private double lon;
	/** 订单当前状态 */
	private byte orderStatus;	
	
	public IMMsgOrderStateChange(int orderId, int sId, int userId, byte roleId,
			String phone, String name, double lat, double lon, byte orderStatus) {
		this.orderId = orderId;
		this.sId = sId;
		this.userId = userId;
		this.roleId = roleId;
		this.phone = phone;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.orderStatus = orderStatus;
	}

	@Override
	public int getLength() {
		return Length;
	}

	@Override
	public byte[] getBytes()
	{
		byte[] buff=new byte[Length];
		int dstPos=0;
		// Order id leads. Session and user ids follow at offsets 4 and 8, then the role byte at
		// 12.
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(orderId)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(sId)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(userId)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(new byte[]{roleId}, buff, dstPos, 1);
		// phone and name must be non-null when getBytes() runs. They are encoded as GB2312, the
		// charset the peers decode, and placed in 11-byte and 4-byte slots.
		dstPos=ProtocolUtil.arraycopy(phone.getBytes(), buff, dstPos, 11);
		// Only the name goes through GB2312, while the phone above uses the platform default
		// charset. The name slot starts at offset 24, after the phone's 11 bytes.
		dstPos=ProtocolUtil.arraycopy(name.getBytes(Charset.forName("GB2312")), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.doubleToBytes(lat)), buff, dstPos, 8);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.doubleToBytes(lon)), buff, dstPos, 8);
		// Status takes offset 44, the last byte of the buffer.
		ProtocolUtil.arraycopy(new byte[]{orderStatus}, buff, dstPos, 1);
		return buff;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getsId() {
		return sId;
	}

	public void setsId(int sId) {
		this.sId = sId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public byte getRoleId() {
		return roleId;
	}

	public void setRoleId(byte roleId) {
		this.roleId = roleId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public byte getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(byte orderStatus) {
		this.orderStatus = orderStatus;
	}
}
