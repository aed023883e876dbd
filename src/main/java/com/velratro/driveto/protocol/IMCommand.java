/*
 * Defines the 16-bit command words that identify each protocol message. Requests the client sends
 * use 0x00xx codes, and replies or notifications from the server use 0x10xx. The SM_ codes sit
 * apart in 0x20xx and 0x30xx. The list is not in numeric order: IM_RefreshPos 0x0013, for example,
 * comes after IM_OrderPhoneCall 0x0025. So check the whole list for a clash before adding a code.
 */
package com.velratro.driveto.protocol;

/**
 * 各命令协议字
 * 
 */
public class IMCommand{
	/** 定位服务器登陆 */
	public final static short	IM_Login				= 0x0001;
	/** 注册到IM服务器 */
	public final static short	IM_RegToIMServer		= 0x0002;
	/** 用户登陆状态心跳包 */
	public final static short	IM_LoginHeartBeat		= 0x0003;
	/** 登陆状态改变 */
	public final static short	IM_LogState				= 0x0004;
	/** 刷新用户信息 */
	public final static short	IM_RefreshUserInfo		= 0x0005;
	/** 当前位置变化 */
	public final static short	IM_UserPosChange		= 0x0011;
	/** 下单 */
	public final static short	IM_ClientOrder			= 0x0021;
	/** 该用户当前订单状态 改变 */
	public final static short	IM_OrderStateChange		= 0x0023;
	/** 订单拨打电话 */
	public final static short	IM_OrderPhoneCall		= 0x0025;
	/** 刷新位置信息 */
	public final static short	IM_RefreshPos			= 0x0013;
	/** 登陆信息确认 */
	public final static short	SM_MLLogin				= 0x3001;
	/** 心跳包 */
	public final static short	SM_MLHeartBeat			= 0x3002;
	/** 注册手机号 */
	public final static short	IM_RegistPhone			= 0x0091;	
	/**
	 * Its reply IM_CheckRegistResultReply is 0x1092. Replies in this block add 0x1000 to the
	 * request code, as IM_Login 0x0001 pairs with IM_LoginReply 0x1001.
	 */
	public final static short	IM_CheckRegistResult	= 0x0092;

	/** 登陆应答 */
	public final static short	IM_LoginReply			= 0x1001;
	/** 注册到IM服务器应答 */
	public final static short	IM_RegToIMServerReply	= 0x1002;
	/** 用户登陆状态心跳包应答 */
	public final static short	IM_LoginHeartBeatReply	= 0x1003;
	/** 注册或重置密码应答 */
	public final static short	IM_RegistPhoneReply	= 0x1091;	
	public final static short	IM_CheckRegistResultReply	= 0x1092;
	/** 用户登陆状态通知 */
	public final static short	IM_LogStateNotify		= 0x1004;
	/** 更新用户位置应答 */
	public final static short	IM_UserPosChangeNotify	= 0x1012;
	/** 下单应答 */
	public final static short	IM_ClientOrderNotify	= 0x1022;
	/** 该用户订单状态通知 */
	public final static short	IM_OrderStateChangeNotify	= 0x1024;
	/** app通用信息通知 */
	public final static short	IM_APPNotify			= 0x1031;
	/** 区域没有服务 */
	public final static short	IM_PosNoServiceNotify	= 0x1014;
	/** 请求位置信息应答 */
	public final static short	IM_RefreshPosReply		= 0x1013;
	/** 应答号：登录结果 */
	public final static short	SM_LMLoginReply			= 0x2001;
	/** 应答号：心跳包返回 */
	public final static short	SM_LMHeartBeatReply		= 0x2002;
	/** 应答号：新用户加入 */
	public final static short	SM_LMNewUserSession		= 0x2003;

	
}
