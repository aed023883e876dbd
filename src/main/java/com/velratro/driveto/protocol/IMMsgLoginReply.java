/*
 * Decodes the 31-byte login reply into its fields. The body holds a result byte, user id, a 4-byte
 * name slot, an 11-byte phone slot, IM server id, address, port and a rights byte. Name and phone
 * keep their raw slots and are also decoded from GB2312 and trimmed. getBytes returns null.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.io.UnsupportedEncodingException;

/**
 * 登录应答
 * */
public class IMMsgLoginReply implements IMMsg {
	public static final int Length=1+4+4+11+4+4+2+1;
	private byte res;
	private int userId;
	private byte[] nameBuff;
	private byte[] phoneBuff;
	/** IM服务器ID */
	private int imId;
	/** IM服务器地址 */
	private int address;
	/** 端口号 */
	private short port;
	/** 用户权限状态 */
	private byte userRight;
	private String name;
	private String phone;
	
	public IMMsgLoginReply(){
	}
	
	public IMMsgLoginReply(byte[] buff){
		// Offsets are 0 result, 1 user, 5 name, 9 phone, 20 server id, 24 address, 28 port and 30
		// rights.
		this.res=ProtocolUtil.splitBytes(buff, 1, 0, false)[0];
		this.userId=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 1, true));
		this.nameBuff=ProtocolUtil.splitBytes(buff, 4, 5, false);
		this.phoneBuff=ProtocolUtil.splitBytes(buff, 11, 9, false);
		this.imId=ProtocolUtil.bytesToInt(ProtocolUtil.splitBytes(buff, 4, 20, true));
		// address gets one more reverseArray than the other ints. Its four bytes are therefore
		// read in the opposite order to userId and imId.
		this.address=ProtocolUtil.bytesToInt(ProtocolUtil.reverseArray(ProtocolUtil.splitBytes(buff, 4, 24, true)));
		// port is a signed short, so a port such as 40000 reads as -25536 unless masked with
		// 0xFFFF.
		this.port=ProtocolUtil.bytesToShort(ProtocolUtil.splitBytes(buff, 2, 28, true));
		this.userRight=ProtocolUtil.splitBytes(buff, 1, 30, false)[0];
		try
		{
			this.name=new String(nameBuff,"GB2312").trim();
			this.phone=new String(phoneBuff,"GB2312").trim();
		}
		catch (UnsupportedEncodingException e)
		{
			// On failure, name and phone stay null.
			e.printStackTrace();
		}
	}
	
	@Override
	public int getLength(){
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		return null;
	}

	public byte getRes() {
		return res;
	}

	public int getUserId() {
		return userId;
	}

	public byte[] getNameBuff() {
		return nameBuff;
	}

	public byte[] getPhoneBuff() {
		return phoneBuff;
	}

	public int getImId() {
		return imId;
	}

	public int getAddress() {
		return address;
	}

	public short getPort() {
		return port;
	}

	public byte getUserRight() {
		return userRight;
	}
	

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
}
