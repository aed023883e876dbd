package com.velratro.driveto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: the phone the app runs on, its IMEI, its SIM's IMSI and its Wi-Fi link. */
@Implements(TelephonyManager.class)
public class DeviceShadow extends ShadowTelephonyManager {
	public static final String IMEI = "866001234567890";
	public static final String IMSI = "460001234567890";

	/**
	 * Every TelephonyManager reports these fixed numbers. Tests match the server log against IMEI.
	 */
	@Implementation
	@Override
	protected String getDeviceId() {
		return IMEI;
	}

	@Implementation
	@Override
	protected String getSubscriberId() {
		return IMSI;
	}

	/** Puts the device on a connected Wi-Fi network (the only one it has). */
	public static void connectWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Subtype 0, marked available and connected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is set directly to make getTypeName() report
		// "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Both the per-type entry and the active network are set, so either lookup finds Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}
}
