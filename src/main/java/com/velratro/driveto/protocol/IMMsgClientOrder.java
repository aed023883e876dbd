package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.nio.charset.Charset;

/**
 * 下单请求
 * 
 */
public class IMMsgClientOrder implements IMMsg {
	/**
	 * 4+4+1+8+8+4+11+21+41+4 = 106 bytes. Every slot is fixed width, so changing one width shifts
	 * every field after it.
	 */
	public static final int Length=4+4+1+8+8+4+11+21+41+4;
	/** 当前会话ID */
	private int sId; 
	/** 用户ID */
	private int userId;
	/** 用户此刻所处角色 */
	private byte roleId;
	/** 上车点纬度 */
	private double lat;
	/** 上车点经度 */
	private double lon;
	/** 小费 */
	private int tip;
	/** 上车点名称 */
	private String name;
	/** 客户电话号 */
	private String phone;
	/** 客户手机品牌 */
	private String phoneBrand;
	/** 客户手机型号 */
	private String phoneModel;
	
	public IMMsgClientOrder(int sId, int userId, byte roleId,
			double lat, double lon, int tip, String name, String phone,String phoneBrand,String phoneModel) {
		this.sId = sId;
		this.userId = userId;
		this.roleId = roleId;
		this.lat = lat;
		this.lon = lon;
		this.tip = tip;
		this.name = name;
		this.phone=phone;
		this.phoneBrand=phoneBrand;
		this.phoneModel=phoneModel;
		
	}

	@Override
	public int getLength() {
		return Length;
	}

	@Override
	public byte[] getBytes() {
		// Wire order is sId, userId, roleId, lat, lon, name(4), phone(11), brand(21), model(41),
		// tip(4). Tip is written last even though it is declared earlier, and the server reads by
		// offset, so keep this order.
		byte[] buff=new byte[Length];
		int dstPos=0;
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(sId)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(userId)), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(new byte[]{roleId}, buff, dstPos, 1);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.doubleToBytes(lat)), buff, dstPos, 8);
		dstPos=ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.doubleToBytes(lon)), buff, dstPos, 8);
		// Text is cut or zero-padded to its slot. Here the name gets only 4 bytes, in GB2312 (the
		// charset the peers decode) two Chinese characters; the rest uses the platform default.
		dstPos=ProtocolUtil.arraycopy(name.getBytes(Charset.forName("GB2312")), buff, dstPos, 4);
		dstPos=ProtocolUtil.arraycopy(phone.getBytes(), buff, dstPos, 11);
		dstPos=ProtocolUtil.arraycopy(phoneBrand.getBytes(), buff, dstPos, 21);
		dstPos=ProtocolUtil.arraycopy(phoneModel.getBytes(), buff, dstPos, 41);
		ProtocolUtil.arraycopy(ProtocolUtil.reverseArray(ProtocolUtil.intToBytes(tip)), buff, dstPos, 4);
		return buff;
	}
}
