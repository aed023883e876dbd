/*
 * Serializes the 139-byte login request. getBytes writes each field at the next offset, and dstPos
 * advances by the slot size. The slots are IMEI 51 bytes, role 1, latitude and longitude 8 each,
 * app version 4, device type 1, device version 4, phone brand 21 and model 41. Byte-array fields
 * go in as the caller encoded them, while numbers are converted and byte-reversed.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

/**
 * 登录数据包
 * */
public class IMMsgLogin implements IMMsg {
	public static final int Length=51+1+8+8+4+1+4+21+41;
	private byte[] imei;
	private byte roleId;
	private double lat;
	private double lon;
	private int aPPVersion;
	/** 设备类型 */
	private byte deviceType;
	private int deviceVersion;
	private byte[] phoneBrand;
	private byte[] phoneModel;
	
	public IMMsgLogin(){	
	}
	
	public IMMsgLogin(byte[] imei, byte roleId, double lat, double lon,
			int aPPVersion, byte deviceType, int deviceVersion,
			byte[] phoneBrand, byte[] phoneModel) {
		this.imei = imei;
		this.roleId = roleId;
		this.lat = lat;
		this.lon = lon;
		this.aPPVersion = aPPVersion;
		this.deviceType = deviceType;
		this.deviceVersion = deviceVersion;
		this.phoneBrand = phoneBrand;
		this.phoneModel = phoneModel;
	}

	@Override
	public int getLength() 
	{	
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		byte[] buff=new byte[Length];
		int dstPos=0;
		dstPos=ProtocolUtil.arraycopy(imei, buff, dstPos, 51);
		dstPos=ProtocolUtil.arraycopy(new byte[]{roleId}, buff, dstPos, 1);
		// Latitude starts at offset 52, right after the 51-byte IMEI and the role byte.
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.doubleToBytes(lat)), buff, dstPos, 8);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.doubleToBytes(lon)), buff, dstPos, 8);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(aPPVersion)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(new byte[]{deviceType}, buff, dstPos, 1);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(deviceVersion)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(phoneBrand, buff, dstPos, 21);
		// Model fills offsets 98 to 138 and ends at Length, so the returned position is dropped.
		ProtocolUtil.arraycopy(phoneModel, buff, dstPos, 41);
		return buff;
	}
	
}
