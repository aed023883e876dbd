/*
 * Tests the settings screens for each role: what the screen shows, the change-name and
 * change-number flows with their server round trips, the version check, and exit. The settings
 * helper seeds role, name and phone before opening SettingActivity, and follow opens a screen from
 * a clicked view and returns it. server.silent and server.newestVersion change how the shared test
 * server answers, so each test sets them back before it ends.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DeviceShadow;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomAppUpdateDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings. */
public class SettingsTest extends AppTestBase {
	/**
	 * The name goes into both Preferences and DriveToApplication because the change-name test
	 * checks both copies.
	 */
	private SettingActivity settings(int role) {
		DriveToApplication.role = role;
		Preferences.saveName("老王");
		Preferences.savePhoneNo("13800138000");
		DriveToApplication.name = "老王";
		return open(SettingActivity.class);
	}


	@Test
	public void nameAndPhoneAreShownByRole() {
		// Role 0 shows the driver section and hides the passenger one.
		SettingActivity driver = settings(0);
		assertEquals(View.VISIBLE, driver.findViewById(R.id.layoutDriver).getVisibility());
		assertEquals(View.GONE, driver.findViewById(R.id.layoutPassenger).getVisibility());
		assertEquals("老王", ((TextView) driver.findViewById(R.id.txvName)).getText().toString());
		assertEquals("13800138000", ((TextView) driver.findViewById(R.id.txvTelDrvier)).getText().toString());
		// Role 1 shows the phone in the passenger section.
		SettingActivity passenger = settings(1);
		assertEquals(View.GONE, passenger.findViewById(R.id.layoutDriver).getVisibility());
		assertEquals("13800138000", ((TextView) passenger.findViewById(R.id.txvTelPassenger)).getText().toString());
		assertEquals("免责声明", ((TextView) follow(passenger, R.id.layoutDuty, DutyActivity.class)
				.findViewById(R.id.txvTitle)).getText().toString());
	}

	@Test
	public void modifyNameIsRefusedWhenEmptyOrLongSavedOnTheServersAnswerAndFailsWithoutOne() throws Exception {
		// The driver's change-name screen; the empty name and the three-character name are refused
		// with their own errors before any server call.
		ModifyNameActivity modify = follow(settings(0), R.id.layoutName, ModifyNameActivity.class);
		EditText name = modify.findViewById(R.id.edtName);
		assertEquals("司机称呼", ((TextView) modify.findViewById(R.id.txvLoginNick)).getText().toString());
		name.setText("");
		modify.findViewById(R.id.btnSave).performClick();
		assertEquals("名称不能为空", name.getError().toString());
		name.setText("王大锤");
		modify.findViewById(R.id.btnSave).performClick();
		assertEquals("称呼不能超过2个字", name.getError().toString());

		// With a silent server the change fails with a toast, and the saved name stays as it was.
		server.silent = true;
		name.setText("小张");
		modify.findViewById(R.id.btnSave).performClick();
		waitFor("failure toast", 10000, () -> "修改失败!".equals(ShadowToast.getTextOfLatestToast()));
		server.silent = false;
		assertEquals("老王", Preferences.getName());

		// The same name resubmitted with the server answering is saved to Preferences and the
		// static name, and the screen finishes.
		modify.findViewById(R.id.btnSave).performClick();
		waitFor("the name saved", 10000, () -> "小张".equals(Preferences.getName()));
		assertEquals("小张", DriveToApplication.name);
		assertTrue(modify.isFinishing());
	}

	@Test
	public void modifyPhoneRefusesBadNumbersAndSavesAfterTheSmsConfirmation() throws Exception {
		ModifyTelActivity modify = follow(settings(0), R.id.layoutTel, ModifyTelActivity.class);
		EditText tel = modify.findViewById(R.id.edtTel);
		// The field starts with the saved number.
		assertEquals("13800138000", tel.getText().toString());
		// Save and code buttons reject the same bad number with different messages.
		tel.setText("1381111222");
		modify.findViewById(R.id.btnSave).performClick();
		assertEquals("手机号码不正确", tel.getError().toString());
		modify.findViewById(R.id.btnCode).performClick();
		assertEquals("请输入正确的手机号", tel.getError().toString());

		tel.setText("13811112222");
		// A silent server makes the save fail with a toast, and the dialog must close.
		server.silent = true;
		modify.findViewById(R.id.btnSave).performClick();
		waitFor("failure toast", 10000, () -> "修改失败!".equals(ShadowToast.getTextOfLatestToast()));
		server.silent = false;
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The code button shows the info layout and hides the code layout.
		modify.findViewById(R.id.btnCode).performClick();
		assertEquals(View.VISIBLE, modify.findViewById(R.id.layoutInfo).getVisibility());
		assertEquals(View.GONE, modify.findViewById(R.id.layoutCode).getVisibility());

		// Save now sends the SMS with the driver prefix jd0, and after delivery from the new
		// number the number is stored in both places.
		modify.findViewById(R.id.btnSave).performClick();
		waitFor("the SMS", 15000, () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertEquals("jd0" + DeviceShadow.IMEI, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		deliverSms("13811112222");
		passTime(3);
		waitFor("the new number saved", 15000, () -> "13811112222".equals(Preferences.getPhoneNo()));
		assertEquals("13811112222", DriveToApplication.phoneNo);
	}

	@Test
	public void checkVersionSaysUpToDateOrOffersTheUpdate() throws Exception {
		// With newestVersion at 1 the check reports the app is up to date.
		SettingActivity settings = settings(1);
		settings.findViewById(R.id.layoutUpdate).performClick();
		waitFor("up to date toast", 10000, () -> "√ 当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// A newer version brings the update dialog, and cancel closes it; finally sets the version
		// back for later tests.
		server.newestVersion = 3;
		try {
			settings.findViewById(R.id.layoutUpdate).performClick();
			waitFor("update dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof CustomAppUpdateDialog);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
			assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.newestVersion = 1;
		}
	}

	@Test
	public void exitClosesEveryScreenAndLogsOut() throws Exception {
		// Exit must finish every open screen, empty activityList, send a logout state for the
		// current session and stop a service.
		PassengerMapActivity map = open(PassengerMapActivity.class, loginAs(1, 31.2304, 121.4737));
		int session = DriveToApplication.sessionId;
		SettingActivity settings = open(SettingActivity.class);
		settings.findViewById(R.id.btnExit).performClick();
		assertTrue(map.isFinishing());
		assertTrue(settings.isFinishing());
		assertTrue(DriveToApplication.activityList.isEmpty());
		waitForLog("logstate " + session + " 0");
		assertNotNull(shadowOf(DriveToApplication.app).getNextStoppedService());
	}
}
