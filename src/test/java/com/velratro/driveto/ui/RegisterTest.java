/*
 * Tests the registration flows for drivers and passengers. A form is filled, the app sends an SMS
 * to the server's gateway with a role prefix and the device IMEI, the test delivers a confirming
 * SMS from a chosen number, and the app polls the server until registration succeeds or is
 * refused. The helpers fill, waitForSms, driverForm and passengerForm are the shared steps, and
 * static DriveToApplication flags are set before screens open. server.silent makes the server hold
 * back its answers; where a test uses try/finally, the finally turns answers back on for the tests
 * that follow.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DeviceShadow;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Driver registration and passenger registration by SMS confirmation. */
public class RegisterTest extends AppTestBase {
	/**
	 * Clearing the phone error before submit means an error seen afterwards comes from this
	 * submit, not an earlier one; a null name leaves the name field alone, which is how the
	 * passenger form is filled.
	 */
	private void fill(android.app.Activity form, String phone, String name) {
		((TextView) form.findViewById(R.id.edit_phone_number)).setText(phone);
		if (name != null) {
			((TextView) form.findViewById(R.id.edit_name)).setText(name);
		}
		((TextView) form.findViewById(R.id.edit_phone_number)).setError(null);
		form.findViewById(R.id.btn_submit).performClick();
	}

	/**
	 * Polls the shadow SmsManager for up to 15 s until the app has sent a message.
	 */
	private void waitForSms() throws Exception {
		waitFor("the SMS to the gateway", 15000,
				() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
	}

	/**
	 * Opens the main screen, taps the driver button, and returns the intent that started
	 * DriverRegisterActivity so tests can open that form.
	 */
	private Intent driverForm() throws Exception {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.btnDriver).performClick();
		return started(DriverRegisterActivity.class);
	}

	@Test
	public void driverFormRefusesBadPhoneEmptyNameAndLongName() throws Exception {
		DriverRegisterActivity form = open(DriverRegisterActivity.class, driverForm());
		TextView phone = form.findViewById(R.id.edit_phone_number);
		TextView name = form.findViewById(R.id.edit_name);
		// Each bad input gets its own error: a number that fails the phone check, an empty name,
		// and a three-character name against the two-character limit.
		fill(form, "12345678901", "王");
		assertEquals("请输入正确的手机号", phone.getError().toString());
		fill(form, "13800138000", "");
		assertEquals("请输入您的称呼", name.getError().toString());
		fill(form, "13800138000", "王大锤");
		assertEquals("称呼不能超过2个字", name.getError().toString());
		idle();
		// None of the refused inputs may send an SMS.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void driverConfirmedBySmsLogsInToTheDriverMap() throws Exception {
		DriverRegisterActivity form = open(DriverRegisterActivity.class, driverForm());
		fill(form, "13800138000", "老王");
		waitForSms();
		// The SMS goes to server.gateway, and its text is the prefix jd0 followed by the IMEI; the
		// passenger form uses jd1.
		assertEquals(server.gateway, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("jd0" + DeviceShadow.IMEI, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The SMS comes from the number typed on the form, so the server confirms; passTime lets
		// the app's polling timer run.
		deliverSms("13800138000");
		passTime(3);
		waitFor("registration", 15000, () -> DriveToApplication.isReg);
		assertTrue(DriveToApplication.isReg);
		assertEquals("13800138000", Preferences.getPhoneNo());
		assertEquals("老王", Preferences.getName());
		// Confirming the success dialog and supplying a location opens the driver map and marks
		// the app logged in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		giveFix(31.2304, 121.4737);
		started(DriverMapActivity.class);
		assertTrue(MainActivity.isLogined);
	}

	@Test
	public void registeredDriverSubmittingTheFormLogsInToTheDriverMap() throws Exception {
		DriverRegisterActivity form = open(DriverRegisterActivity.class, driverForm());
		// isReg is set after the form opens but before submit, so the submit goes straight to the
		// location and the driver map, with no SMS and no dialog left open.
		DriveToApplication.isReg = true;
		fill(form, "13800138000", "老王");
		giveFix(31.2304, 121.4737);
		started(DriverMapActivity.class);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void driverGatewayFailureClosesTheDialogAndLeavingTheFormStopsThePolling() throws Exception {
		// A controller is kept so the test can pause, stop and destroy the form later.
		ActivityController<DriverRegisterActivity> form = Robolectric.buildActivity(DriverRegisterActivity.class,
				driverForm()).setup();
		// With the server silent, registration fails with a toast, and the progress dialog must
		// close.
		server.silent = true;
		try {
			fill(form.get(), "13300133000", "老王");
			waitFor("the failure toast", 10000, () -> "注册失败，请稍后尝试。".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.silent = false;
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The second try gets as far as the SMS; leaving through the nav button and destroying the
		// form must then stop the polling.
		fill(form.get(), "13300133000", "老王");
		waitForSms();
		form.get().findViewById(R.id.nav_btn1).performClick();
		form.pause().stop().destroy();
		deliverSms("13300133000");
		passTime(3);
		// About 2 s of real time for any poll still running to get its answer back; isReg must
		// stay false.
		for (int i = 0; i < 100; i++) { // time enough for a check to come back
			idle();
			Thread.sleep(20);
		}
		assertFalse(DriveToApplication.isReg);
	}

	@Test
	public void driverSmsFromAnotherNumberOpensTheFailScreenWhichReturnsToTheForm() throws Exception {
		DriverRegisterActivity form = open(DriverRegisterActivity.class, driverForm());
		fill(form, "13700137000", "小李");
		waitForSms();
		// An SMS from a number other than the form's is refused.
		deliverSms("13600136000");
		passTime(3);
		Intent fail = started(DriverRegisterFailActivity.class);
		DriverRegisterFailActivity failScreen = open(DriverRegisterFailActivity.class, fail);
		// The fail screen shows the number from the form, and its resend button leads back to the
		// form.
		assertEquals("13700137000", ((TextView) failScreen.findViewById(R.id.phone_number)).getText().toString());
		assertFalse(DriveToApplication.isReg);
		failScreen.findViewById(R.id.btn_resend).performClick();
		started(DriverRegisterActivity.class);
	}

	private PassengerRegisterActivity passengerForm() throws Exception {
		// Passenger role with isReg false, so the call car button leads to the passenger
		// registration form.
		DriveToApplication.role = 1;
		DriveToApplication.isReg = false;
		PassengerMapActivity map = open(PassengerMapActivity.class);
		map.findViewById(R.id.btnCallCar).performClick();
		return open(PassengerRegisterActivity.class, started(PassengerRegisterActivity.class));
	}

	@Test
	public void unregisteredPassengerCallingACarRegistersBySmsAndReturnsToTheMap() throws Exception {
		PassengerRegisterActivity form = passengerForm();
		// A ten-digit number is refused.
		fill(form, "1390013900", null);
		assertNotNull(((TextView) form.findViewById(R.id.edit_phone_number)).getError());
		fill(form, "13900139000", null);
		waitForSms();
		// Passenger registration SMS uses the jd1 prefix.
		assertEquals("jd1" + DeviceShadow.IMEI, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		deliverSms("13900139000");
		passTime(2);
		waitFor("registration", 15000, () -> DriveToApplication.isReg);
		assertTrue(DriveToApplication.isReg);
		assertEquals("13900139000", DriveToApplication.phoneNo);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent map = started(PassengerMapActivity.class);
		// The map is started with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing map,
		// the form among them, are cleared.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void passengerRefusedOpensTheFailScreenWhoseRetryReturnsToTheForm() throws Exception {
		PassengerRegisterActivity form = passengerForm();
		fill(form, "13500135000", null);
		waitForSms();
		// A confirming SMS from another number leads to the passenger fail screen.
		deliverSms("13400134000");
		passTime(2);
		PassengerRegisterFailActivity fail = open(PassengerRegisterFailActivity.class,
				started(PassengerRegisterFailActivity.class));
		assertEquals("13500135000", ((TextView) fail.findViewById(R.id.phone_number)).getText().toString());
		fail.findViewById(R.id.btn_resend).performClick();
		started(PassengerRegisterActivity.class);
	}

	@Test
	public void passengerFormUnansweredByTheServerCanBeSubmittedAgain() throws Exception {
		PassengerRegisterActivity form = passengerForm();
		// With no answer from the server, the submit button becomes clickable again and the
		// progress dialog closes.
		server.silent = true;
		try {
			fill(form, "13900139000", null);
			waitFor("the form open again", 10000, () -> form.findViewById(R.id.btn_submit).isClickable());
		} finally {
			server.silent = false;
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
