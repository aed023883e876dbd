/*
 * Wraps the app's HTTP calls. Each method builds either a named map or a positional list of
 * parameters, then starts a NetWorkAsyncTask with an HTTP verb, an endpoint name and a mode
 * string, "NORMAL" or "REST". It returns at once, and the result comes back through the CallBack.
 * Device details such as IMEI, IMSI, version code, OS and phone brand and model are read from
 * DriveToApplication at call time. The ceshi methods send the same registration data to
 * driver_register and differ only in verb, mode and parameter shape.
 */
package com.velratro.driveto.provider;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.network.NetWorkAsyncTask;
import com.velratro.driveto.util.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpClientAdapter {

 
	public static void ceshi1(String userName,String phone, double mBaiduLocationLat , double mBaiduLocationLng , CallBack callback)
	{
		//第1步.获取设备当前GPS的位置信息
		LocationUtils loc = new LocationUtils();
		// The input coordinates go into LocationUtils, and the lat and lon sent are read back
		// through getmGPSLat and getmGPSLng, so what is sent depends on how LocationUtils maps the
		// stored values.
		loc.setmBaiduLocationLat(mBaiduLocationLat);
		loc.setmBaiduLocationLng(mBaiduLocationLng);

		//第2步.将信息构造成一个请求数据结构
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", userName);
		params.put("phone", phone);
		// plate_number is always sent empty.
		params.put("plate_number", "");
		params.put("lat", loc.getmGPSLat()+"");
		params.put("lon", loc.getmGPSLng()+"");

		//第3步.使用多任务执行网络请求操作
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callback);
		// ceshi1 uses POST with NORMAL. With the same map, ceshi2 uses GET with NORMAL, ceshi3
		// POST with REST and ceshi5 PUT with REST.
		restClient.execute("POST", "driver_register",params,"NORMAL");
	}
	public static void ceshi2(String userName,String phone, double mBaiduLocationLat , double mBaiduLocationLng , CallBack callback)
	{
		//第1步.获取设备当前GPS的位置信息
		LocationUtils loc = new LocationUtils();
		loc.setmBaiduLocationLat(mBaiduLocationLat);
		loc.setmBaiduLocationLng(mBaiduLocationLng);

		//第2步.将信息构造成一个请求数据结构
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", userName);
		params.put("phone", phone);
		params.put("plate_number", "");
		params.put("lat", loc.getmGPSLat()+"");
		params.put("lon", loc.getmGPSLng()+"");

		//第3步.使用多任务执行网络请求操作
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callback);
		restClient.execute("GET", "driver_register",params,"NORMAL");
	}
	public static void ceshi3(String userName,String phone, double mBaiduLocationLat , double mBaiduLocationLng , CallBack callback)
	{
		//第1步.获取设备当前GPS的位置信息
		LocationUtils loc = new LocationUtils();
		loc.setmBaiduLocationLat(mBaiduLocationLat);
		loc.setmBaiduLocationLng(mBaiduLocationLng);

		//第2步.将信息构造成一个请求数据结构
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", userName);
		params.put("phone", phone);
		params.put("plate_number", "");
		params.put("lat", loc.getmGPSLat()+"");
		params.put("lon", loc.getmGPSLng()+"");

		//第3步.使用多任务执行网络请求操作
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callback);
		restClient.execute("POST", "driver_register",params,"REST");
	}
	public static void ceshi4(String userName,String phone, double mBaiduLocationLat , double mBaiduLocationLng , CallBack callback)
	{
		//第1步.获取设备当前GPS的位置信息
		LocationUtils loc = new LocationUtils();
		loc.setmBaiduLocationLat(mBaiduLocationLat);
		loc.setmBaiduLocationLng(mBaiduLocationLng);

		//第2步.将信息构造成一个请求数据结构
		List<String>  params = new ArrayList<String>();
		params.add(userName);
		params.add(phone);
		params.add(mBaiduLocationLat + "");
		params.add(mBaiduLocationLng+"");
		
		//第3步.使用多任务执行网络请求操作
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callback);
		restClient.execute("GET", "driver_register",params,"REST");
	}
	
	public static void ceshi5(String userName,String phone, double mBaiduLocationLat , double mBaiduLocationLng , CallBack callback)
	{
		//第1步.获取设备当前GPS的位置信息
		LocationUtils loc = new LocationUtils();
		loc.setmBaiduLocationLat(mBaiduLocationLat);
		loc.setmBaiduLocationLng(mBaiduLocationLng);

		//第2步.将信息构造成一个请求数据结构
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", userName);
		params.put("phone", phone);
		params.put("plate_number", "");
		params.put("lat", loc.getmGPSLat()+"");
		params.put("lon", loc.getmGPSLng()+"");

		//第3步.使用多任务执行网络请求操作
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callback);
		restClient.execute("PUT", "driver_register",params,"REST");  
	} 
	public static void ceshiName(String userName,CallBack callback)
	{
		
		
		//第2步.将信息构造成一个请求数据结构
		HashMap<String, String>  params = new HashMap<String,String>();
		// Id and Status are sent as a fixed "0", and the client is addressed by IMEI in the path,
		// as in Client/<imei>.
		params.put("Id", "0");
		params.put("Name", userName);
		params.put("Status", "0");
		params.put("IMEI",DriveToApplication.imei);
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callback);
		restClient.execute("PUT", "Client/"+DriveToApplication.imei,params,"REST"); 
	}
	public static void Server(CallBack callBack) {
		List<String> params = new ArrayList<String>();
		// Positional parameters depend on list order: "1" first, then the version code.
		params.add("1");
		params.add(DriveToApplication.appVersionCode + "");
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("GET", "Server", params, "REST");
	}
	
	public static void RegistPhone(String phoneNo, String name, String lat,
			String lon, String operType, CallBack callBack) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IMEI", DriveToApplication.imei);
		params.put("APPVersion", DriveToApplication.appVersionCode + "");
		// DeviceType is fixed at "0". The device fields come from DriveToApplication, and the rest
		// come from the caller.
		params.put("DeviceType", "0");
		params.put("DeviceVersion", DriveToApplication.os);
		params.put("PhoneBrand", DriveToApplication.phoneBrand);
		params.put("PhoneModel", DriveToApplication.phoneModel);
		params.put("PhoneNo", phoneNo);
		params.put("Name", name);
		params.put("Lat", lat);
		params.put("Lon", lon);
		params.put("OperType", operType);

		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("POST", "RegistPhone", params, "REST");
	}
	
	public static void RegistPhone(String phoneNo, CallBack callBack) {
		// Short form for when only the phone is known: name, lat and lon go as empty strings and
		// OperType as "2".
		RegistPhone(phoneNo, "", "", "", "2", callBack);
		
	}
	public static void CheckRegist(String operType, CallBack callBack) {
		List<String> params = new ArrayList<String>();
		// Positional order is operType, then IMEI.
		params.add(operType);
		params.add(DriveToApplication.imei);
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("GET", "CheckRegist", params, "REST");
	}

	public static void msgGateway(CallBack callBack) {
		List<String> params = new ArrayList<String>();
		params.add(DriveToApplication.imsi);
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("GET", "MsgGateway", params, "REST");
	}

	public static void modifyName(String userName,CallBack callback)
	{
		
		
		//第2步.将信息构造成一个请求数据结构
		HashMap<String, String>  params = new HashMap<String,String>();
		// Only Name is sent, and the IMEI in the path identifies the client; this uses POST where
		// ceshiName uses PUT with extra fields.
		params.put("Name", userName);
		
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callback);
		restClient.execute("POST", "Client/"+ DriveToApplication.imei,params,"REST");
	} 
	
	public static void Upgrade(CallBack callBack) {
		List<String> params = new ArrayList<String>();
		// Same first two positional values as Server, plus a third fixed "0".
		params.add("1");
		params.add(DriveToApplication.appVersionCode + "");
        
		params.add("0");
		NetWorkAsyncTask restClient = new NetWorkAsyncTask(callBack);
		restClient.execute("GET", "Upgrade", params, "REST");
	}
}
