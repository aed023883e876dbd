/*
 * Static helpers with no shared state. They check a mobile number by regex and show a cancelable
 * progress dialog. They test whether Wi-Fi or mobile data is connected and convert MAC and IPv4
 * addresses between text and numbers. They compute a spherical distance in metres and start a
 * reverse geocode whose address arrives later through MyMKSearchListener, using the map manager
 * held by DriveToApplication.app.
 */
package com.velratro.driveto.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKSearch;
import com.velratro.driveto.DriveToApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {

	/**
	 * 校验手机号
	 */
	public static boolean isMobileNum(String mobiles) {
		// A null argument throws NullPointerException here; an empty string returns false without
		// using the regex.
		if (mobiles.equals("")) {
			return false;
		} else {
			// 以13、14、15、18开头的11位号码
			String telRegex = "^((13[0-9])|(14[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			// The whole string must match: 13812345678 passes (prefix 138 plus eight digits),
			// while 12812345678 or any twelve-digit number fails.
			Pattern p = Pattern.compile(telRegex);
			Matcher m = p.matcher(mobiles);
			return m.matches();
		}

	}

	// 显示对话框
	public static ProgressDialog showDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// The back key can cancel the dialog but a touch outside cannot; the caller keeps the
		// returned dialog and must dismiss it.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;

	}

	// 判断网络是否可用
	public static boolean isNetworkServiceAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a network of this type, for example a tablet without a mobile radio,
		// reports none, which counts as not connected.
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState(); // wifi
		NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState(); // 手机网络
		// A network that is still connecting already counts as available.
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING
				|| mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING) {
			return true;
		} else {
			return false;
		}
	}

	public static String getLocalMacAddress(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	public static long macString2Long(String strMacAdd) {
		long longMac = 0;

		char szMark = '-';
		// A dash wins if both separators appear; with neither, the default dash is never found and
		// the string is decoded as it is.
		if (strMacAdd.indexOf('-') > -1)
			szMark = '-';
		else if (strMacAdd.indexOf(':') > -1) {
			szMark = ':';
		}
		int markIndex = strMacAdd.indexOf(szMark);
		String szAddTempLeft;
		String szAddTempRight;
		// Each pass removes one separator, e.g. 00-1A-2B-3C-4D-5E becomes 001A2B3C4D5E and decodes
		// to 0x1A2B3C4D5E; a non-hex character makes Long.decode throw NumberFormatException.
		while (markIndex != (-1)) {
			szAddTempLeft = strMacAdd.substring(0, markIndex);
			szAddTempRight = strMacAdd.substring(markIndex + 1);
			strMacAdd = szAddTempLeft + szAddTempRight;
			markIndex = strMacAdd.indexOf(szMark);
		}
		longMac = Long.decode("0x" + strMacAdd);
		return longMac;

	}

	public static String macLong2String(long longMacAdd) {
		String strMac = Long.toHexString(longMacAdd);
		int iLength = strMac.length();
		// Left-pads to twelve hex digits: 0x1A2B3C4D5E gives 1a2b3c4d5e, then 001a2b3c4d5e, always
		// in lowercase.
		for (int i = 12; i > iLength; i--) {
			strMac = "0" + strMac;
		}

		for (int i = 1; i < 6; i++) {
			// Positions 2, 5, 8, 11, 14 allow for the dashes already inserted, so 001a2b3c4d5e
			// becomes 00-1a-2b-3c-4d-5e.
			int markIndex = i * 2 + i - 1;
			String szAddTempLeft = strMac.substring(0, markIndex);
			String szAddTempRight = strMac.substring(markIndex);
			strMac = szAddTempLeft + '-' + szAddTempRight;
		}

		return strMac;
	}

	public static int ipString2Int(String strIPaddress) {
		byte[] szIP = new byte[4];
		// Needs four dot-separated numbers, otherwise indexing or parsing throws; each part keeps
		// only its low eight bits, so 256 becomes 0.
		String[] stringArray = strIPaddress.split("\\.");

		szIP[0] = (byte) (Integer.parseInt(stringArray[0]) & 0x000000ff);
		szIP[1] = (byte) (Integer.parseInt(stringArray[1]) & 0x000000ff);
		szIP[2] = (byte) (Integer.parseInt(stringArray[2]) & 0x000000ff);
		szIP[3] = (byte) (Integer.parseInt(stringArray[3]) & 0x000000ff);

		int dwIP = 0x00000000;
		dwIP = szIP[3] & 0x000000ff;
		dwIP |= (szIP[2] & 0x000000ff) << 8;
		dwIP |= (szIP[1] & 0x000000ff) << 16;
		dwIP |= (szIP[0] & 0x000000ff) << 24;
		return dwIP;

	}

	/**
	 * 将int类型转换为ip地址
	 */
	public static String ipInt2String(int ip) {
		byte[] b = new byte[4]; // 定义一个字节数组
		// Unsigned shifts take bytes from most to least significant, and the & 0xff when printing
		// maps each signed byte back to 0..255, so -1062731510 gives 192.168.1.10.
		b[0] = (byte) ((ip >>> 24) & 0xff); // 最高字节
		b[1] = (byte) ((ip >>> 16) & 0xff); // 次高字节
		b[2] = (byte) ((ip >>> 8) & 0xff); // 第三字节
		b[3] = (byte) (ip & 0xff);
		return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "."
				+ (b[3] & 0xff);
	}

	/**
	 * 求两点经纬度距离(单位米)
	 * 
	 * @param lon1
	 *            经度1
	 * @param lat1
	 *            纬度1
	 * @param lon2
	 *            经度2
	 * @param lat2
	 *            纬度2
	 */
	public static int distanceByLngLat(double lon1, double lat1, double lon2,
			double lat2) {
		double PI = Math.PI;
		double R = 6378137.0;
		// Haversine formula on a sphere of radius R metres, with arguments given longitude first;
		// moving 0.001 degree north is about 111.32 m.
		double radLat1 = (lat1 * PI / 180.0);
		double radLat2 = (lat2 * PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lon1 * PI / 180.0) - (lon2 * PI / 180.0);
		double s = 2 * Math
				.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
						+ Math.cos(radLat1) * Math.cos(radLat2)
						* Math.pow(Math.sin(b / 2), 2)));
		s = s * R;
		// Rounding to four decimals and then casting truncates toward zero, so 111.32 m is
		// returned as 111.
		s = (double) Math.round(s * 10000) / 10000;
		return (int) s;
	}

	public static void getAddress(double lat, double lon,
			final TextView itemTitle, String flag, final String tipPrice) {
		// Each call creates its own search, and the reverse geocode answers asynchronously, so
		// this returns before the listener gets the address; coordinates are truncated to whole
		// microdegrees, latitude first.
		MKSearch mSearch = new MKSearch();
		mSearch.init(DriveToApplication.app.mBMapMan, new MyMKSearchListener(
				itemTitle, flag, tipPrice));
		GeoPoint gp = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
		mSearch.reverseGeocode(gp);
	}
}
