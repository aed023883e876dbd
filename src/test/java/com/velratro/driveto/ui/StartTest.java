/*
 * Tests what the main screen does at start: the update check against the test server's
 * newestVersion, the network toast when the server is silent, the settings prompt when no network
 * is connected, and the check over mobile and Wi-Fi links. Network state is set up through the
 * shadow ConnectivityManager before MainActivity opens. Each test that changes the server's
 * settings sets them back in finally.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DeviceShadow;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomAppUpdateDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start and update check. */
public class StartTest extends AppTestBase {
	@Test
	public void olderVersionOpensTheUpdateDialogWhoseOkOpensTheUrl() throws Exception {
		// A version above the app's opens the update dialog at start; it shows server.upgradeUrl,
		// and OK starts an ACTION_VIEW intent for that URL.
		server.newestVersion = 2;
		try {
			MainActivity main = open(MainActivity.class);
			waitFor("update dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof CustomAppUpdateDialog);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(texts(dialog.getWindow().getDecorView()).contains(server.upgradeUrl));
			dialog.findViewById(R.id.btn_ok).performClick();
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(server.upgradeUrl, view.getDataString());
		} finally {
			server.newestVersion = 1;
		}
	}

	@Test
	public void serverThatDoesNotAnswerGivesTheNetworkToast() throws Exception {
		// A silent server leads to the network toast within 10 s.
		server.silent = true;
		try {
			open(MainActivity.class);
			waitFor("network toast", 10000, () -> "网络异常，请检查网络然后重新检查版本更新。".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.silent = false;
		}
	}

	@Test
	public void noNetworkShowsTheSettingsPrompt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks both Wi-Fi and mobile as disconnected, so the main screen shows its cannot-connect
		// prompt.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		MainActivity main = open(MainActivity.class);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("无法连接服务器", shadowOf(prompt).getTitle().toString());
		// The prompt's positive button opens the wireless settings screen.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void updateCheckGoesOutOverAMobileLinkWithoutApnAndOnAWifiOnlyDevice() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected LTE mobile link the active network, with type and subtype names set on
		// the NetworkInfo.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		ReflectionHelpers.setField(mobile, "mSubtypeName", "LTE");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		server.newestVersion = 2;
		try {
			open(MainActivity.class);
			waitFor("update dialog over the mobile link", 10000,
					() -> ShadowDialog.getLatestDialog() instanceof CustomAppUpdateDialog);
			// Switches to Wi-Fi and removes the mobile entry; resetting ShadowDialog makes the
			// second wait find a new update dialog and not the one from the first open.
			DeviceShadow.connectWifi(app);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
			ShadowDialog.reset();
			open(MainActivity.class);
			waitFor("update dialog on the Wi-Fi-only device", 10000,
					() -> ShadowDialog.getLatestDialog() instanceof CustomAppUpdateDialog);
		} finally {
			server.newestVersion = 1;
		}
	}
}
