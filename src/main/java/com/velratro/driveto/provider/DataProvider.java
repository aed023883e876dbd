/*
 * Builds and sends the app's UDP protocol messages and a few HTTP form requests. Each UDP method
 * wraps its arguments in a message object and hands it to sendMsgWithUdp. That method prefixes a
 * header with the total length, protocol version, command id and the fixed main and sub ids, then
 * sends the bytes through JniUdp tagged with a device id. The device id comes from getObjId, which
 * computes it once from the MAC address or the IMEI and caches it in static state. The HTTP
 * methods add cid and role from the application's globals and send through NetWorkAsyncTask, which
 * reports to the given CallBack.
 */
package com.velratro.driveto.provider;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.network.JniUdp;
import com.velratro.driveto.network.NetWorkAsyncTask;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsg;
import com.velratro.driveto.protocol.IMMsgClientOrder;
import com.velratro.driveto.protocol.IMMsgLogState;
import com.velratro.driveto.protocol.IMMsgLogin;
import com.velratro.driveto.protocol.IMMsgLoginHeartBeat;
import com.velratro.driveto.protocol.IMMsgOrderPhoneCall;
import com.velratro.driveto.protocol.IMMsgOrderStateChange;
import com.velratro.driveto.protocol.IMMsgRefreshPos;
import com.velratro.driveto.protocol.IMMsgRefreshUserInfo;
import com.velratro.driveto.protocol.IMMsgRegToIMServer;
import com.velratro.driveto.protocol.IMMsgStruct;
import com.velratro.driveto.protocol.IMMsgUserPosChange;
import com.velratro.driveto.protocol.IMPacket;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.LogHelper;

import java.util.HashMap;

public class DataProvider {
	/**
	 * Copied once when the class loads, so a later change to DriveToApplication.imei is not seen
	 * here.
	 */
	private static String imei = DriveToApplication.imei;
	
	/*登陆消息信息*/
	private static long objId = 0;				//全局id
	private static int version = 1;				//通讯协议版本号	
	private static int appMainID = 1;			//应用消息大类							
	private static int appSubID = 1;			//应用消息子类
	
	public static void login(String ip,int port,byte role,double lat,double lon,int aPPVersion,byte deviceType,int deviceVersion,
			String phoneBrand,String phoneModel){
		
		// The IMEI, brand and model strings are turned into bytes with the platform default
		// charset.
		IMMsgLogin imMsgLogin = new IMMsgLogin(imei.getBytes(),role,lat,lon,aPPVersion,deviceType,deviceVersion,phoneBrand.getBytes(),phoneModel.getBytes());
		
		JniUdp jniUdp = new JniUdp();
		// The native network reset runs before the send, so the login packet is the first traffic
		// after it.
		jniUdp.resetNetwork();
		sendMsgWithUdp(ip,port,getObjId(),IMCommand.IM_Login,imMsgLogin);
	}
	
	public static void heartBeat(String ip,int port,int sId,int userId){
		IMMsgLoginHeartBeat imMsgLoginHeartBeat = new IMMsgLoginHeartBeat(sId,userId);
		sendMsgWithUdp(ip,port,getObjId(),IMCommand.IM_LoginHeartBeat,imMsgLoginHeartBeat);
	}
	
	public static void regToIMServer(String ip,int port,int userId,byte roleId,double lat,double lon,int imId,byte logState){
		IMMsgRegToIMServer imMsgRegToIMServer = new IMMsgRegToIMServer(userId,roleId,lat,lon,imId,logState);
		sendMsgWithUdp(ip,port,getObjId(),IMCommand.IM_RegToIMServer,imMsgRegToIMServer);
	}
	
	public static void logState(String ip,int port,int sId,int userId,byte logState){
		IMMsgLogState imMsgLogState = new IMMsgLogState(sId,userId,logState);
		sendMsgWithUdp(ip,port,getObjId(),IMCommand.IM_LogState,imMsgLogState);
	}
	
	public static void clientOrder(String ip,int port,int sId,int userId,byte roleId,double lat,double lon,int tip,
			String name,String phone,String phoneBrand,String phoneModel){
		IMMsgClientOrder imMsgClientOrder = new IMMsgClientOrder(sId, userId, roleId, lat, lon, tip, name, phone, phoneBrand,phoneModel);
		sendMsgWithUdp(ip,port,getObjId(),IMCommand.IM_ClientOrder,imMsgClientOrder);
	}
	
	
	public static void orderStateChange(String ip,int port,int orderId,int sId,int userId,byte roleId,String phone,String name,double lat,double lon,byte orderStatus){
		IMMsgOrderStateChange imMsgOrderStateChange = new IMMsgOrderStateChange(orderId, sId, userId, roleId, phone, name, lat, lon, orderStatus);
		sendMsgWithUdp(ip, port,getObjId(), IMCommand.IM_OrderStateChange, imMsgOrderStateChange);
	}
	
	public static void orderPhoneCall(String ip,int port,int orderId,int sId,int userId){
		IMMsgOrderPhoneCall imMsgOrderPhoneCall= new IMMsgOrderPhoneCall(orderId,sId,userId);
		sendMsgWithUdp(ip,port,sId,IMCommand.IM_OrderPhoneCall,imMsgOrderPhoneCall);
	}
	
	public static void posChange(String ip,int port,int sID,int userID,byte roleId,double Lat,double Lon){
		IMMsgUserPosChange imMsgUserPosChange = new IMMsgUserPosChange(sID,userID,roleId,Lat,Lon);
		sendMsgWithUdp(ip,port,getObjId(),IMCommand.IM_UserPosChange,imMsgUserPosChange);
	}
	
	public static void refreshPos(String ip,int port,int sId,int userId,byte roleId,double lat,double lon){
		IMMsgRefreshPos imMsgRefreshPos = new IMMsgRefreshPos(sId,userId,roleId,lat,lon);
		sendMsgWithUdp(ip,port,getObjId(),IMCommand.IM_RefreshPos,imMsgRefreshPos);
	}
	
	public static void refreshUserInfo(String ip,int port,int sId,int userId,byte dataId){
		IMMsgRefreshUserInfo imMsgRefreshUserInfo = new IMMsgRefreshUserInfo(sId,userId,dataId);
		sendMsgWithUdp(ip,port,sId,IMCommand.IM_RefreshUserInfo,imMsgRefreshUserInfo);
	}
	
	/**
	 * 
	 * 此函数是唯一向服务器发送udp数据的函数，除此之外不再添加其他发送udp数据的函数
	 * @param imsStatus					//消息命令id
	 * @param imMsg						//消息内容
	 */
	public static void sendMsgWithUdp(String ip,int port,long objId,short imsStatus,IMMsg imMsg){
		// A null ip drops the message after logging it; nothing is thrown and the caller is not
		// told.
		if(ip == null){
			LogHelper.addLog("----------------------sendMsgWithUdp-ip is null---------------------------");
			return;
		}
		
		// %#4x prints the command id in hex with a 0x prefix, padded to four characters, so
		// command 1 logs as " 0x1".
		LogHelper.addLog(String.format("send msg: %s | %#4x", imMsg.getClass().getName(),imsStatus));
		// Example: a 30-byte payload gives a total of 72, and that total is written into the
		// header.
		int imMsgLength = imMsg.getLength() + 42;		//加上40字节消息头，2个字节长度信息
		IMMsgStruct imMsgStruct = new IMMsgStruct(imMsgLength,version,imsStatus,appMainID,appSubID);
		IMPacket imPacket = new IMPacket(imMsgStruct,imMsg);
		JniUdp jniUdp = new JniUdp();
		jniUdp.sendPicket(ip, port, objId, imPacket.getBytes());
		
	}

	/**
	 * All three HTTP helpers read cid and role from DriveToApplication at call time, send a POST
	 * in NORMAL mode and return at once; the result arrives later through callBack.
	 */
	public static void modifyName(String name, CallBack callBack) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("cid", String.valueOf(DriveToApplication.cid));
		params.put("role", String.valueOf(DriveToApplication.role));
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("POST", "ModifyName", params, NetWorkAsyncTask.NORMAL);
	}
	
	/**
	 * msg is passed through unchanged alongside the new phone.
	 */
	public static void modifyPhone(String phone, String msg, CallBack callBack) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("msg", msg);
		params.put("cid", String.valueOf(DriveToApplication.cid));
		params.put("role", String.valueOf(DriveToApplication.role));
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("POST", "ModifyPhone", params, NetWorkAsyncTask.NORMAL);
	}
	
	/**
	 * type is sent in its decimal string form to the SendSms endpoint.
	 */
	public static void sendMsg(String phone, int type, CallBack callBack) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("type", String.valueOf(type));
		params.put("cid", String.valueOf(DriveToApplication.cid));
		params.put("role", String.valueOf(DriveToApplication.role));
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("POST", "SendSms", params, NetWorkAsyncTask.NORMAL);
	}
	
	/**
	 * 为机身附上一个唯一的id
	 */
	private static long      getObjId(){
		// Zero also serves as "not computed", so if the conversion yields 0 the lookup runs again
		// on every call.
		if(objId == 0){
			String macAddress = Common.getLocalMacAddress(DriveToApplication.app);
			// Falls back to the IMEI string when no MAC address is available, and macString2Long
			// then converts that instead.
			if(macAddress == null) macAddress = imei;
			objId =  Common.macString2Long(macAddress);
		}
		return objId;
	}
}
