/*
 * Tests drive the passenger map against the test server, with a Peer logged in as a driver on the
 * other side, and check both the screen and the server's log lines. The private order helper runs
 * the common start of each order: it sets registration statics, opens the map logged in, moves the
 * tip wheel and confirms, and leaves a CustomWaitDialog showing. Screen state is read from statics
 * such as PassengerMapActivity.customDialog and from DriveToApplication fields, so a test sets
 * these before it opens a screen. Timers are moved on with passTime and idle, and waitFor polls
 * for results that arrive from other threads.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomDialog;
import com.velratro.driveto.custom.ui.CustomOrderTimeDialog;
import com.velratro.driveto.custom.ui.CustomWaitDialog;
import com.velratro.driveto.custom.ui.WheelView;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.protocol.IMMsgOrderStateChange;
import com.velratro.driveto.protocol.IMMsgOrderStateChangeNotify;
import com.velratro.driveto.protocol.IMMsgUserPosChange;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The passenger orders a car. */
public class PassengerOrderTest extends AppTestBase {
	/**
	 * Set by order and by any test that opens the map itself, because the waitFor lambdas read it
	 * after the call returns.
	 */
	private PassengerMapActivity map;

	/** A registered passenger on the map opens the tip wheel and orders with the chosen tip. */
	private void order(int adds, int cuts, int tip) throws Exception {
		// These must be set before the map opens; with isReg false the call button leads to
		// PassengerRegisterActivity, as RegisterTest shows, and not to the tip dialog.
		DriveToApplication.isReg = true;
		DriveToApplication.name = "Wu";
		DriveToApplication.phoneNo = "13900139000";
		map = open(PassengerMapActivity.class, loginAs(1, 31.2304, 121.4737));
		map.findViewById(R.id.btnCallCar).performClick();
		CustomDialog dialog = PassengerMapActivity.customDialog;
		// The wheel starts on item 1, each add moves it up one and each cut moves it down one, so
		// adds 2 and cuts 1 leave it on item 2.
		WheelView wheel = dialog.findViewById(R.id.face_inc);
		assertEquals(1, wheel.getCurrentItem());
		for (int i = 0; i < adds; i++) {
			dialog.findViewById(R.id.btn_add).performClick();
		}
		for (int i = 0; i < cuts; i++) {
			dialog.findViewById(R.id.btn_cut).performClick();
		}
		// The tip the server should log comes from the caller, not from this item: order(2, 1, 4)
		// ends on item 2 and expects tip 4, and order(0, 0, 2) stays on item 1 and expects tip 2.
		assertEquals(1 + adds - cuts, wheel.getCurrentItem());
		dialog.findViewById(R.id.btn_ok).performClick();
		// Waiting for the server's order line first means the wait dialog is checked only after
		// the order has gone out.
		waitForLog(" tip " + tip + " by " + DriveToApplication.userId);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomWaitDialog);
	}

	@Test
	public void driverTakesTheOrderThenThePassengerCallsAndCancels() throws Exception {
		// The driver logs in with role 0 close to the passenger's position, so the server passes
		// the order on to it.
		Peer driver = new Peer().login("860000000000701", 0, 31.2320, 121.4750);
		order(2, 1, 4);
		Dialog wait = ShadowDialog.getLatestDialog();
		// The countdown must start no higher than 60, and a value above 55 allows for a few
		// seconds spent on the order round trip.
		int left = Integer.parseInt(((TextView) wait.findViewById(R.id.tvCountDown)).getText().toString());
		assertTrue(left > 55 && left <= 60);
		// The order notice the driver gets must carry the tip the passenger chose on the wheel.
		IMMsgClientOrderNotify o = driver.receive(0x1022);
		assertEquals(4, o.getTip());
		// The driver takes the order and sends its phone, name and position; the final status byte
		// 5 is the one the driver sees echoed back later.
		driver.send(0x0023, new IMMsgOrderStateChange(o.getOrderId(), driver.sessionId, driver.userId, (byte) 0,
				"13911112222", "Li", 31.2320, 121.4750, (byte) 5));
		// Start time for the freeze check below.
		long start = System.nanoTime();
		// Each poll moves time on by one step until the order-taken view shows.
		waitFor("the order taken view", 20000, () -> {
			passTime(1);
			return map.findViewById(R.id.order_title_view).getVisibility() == View.VISIBLE;
		});
		// Although waitFor allows 20 s, taking longer than 4 s of real time means the UI thread
		// was blocked while the order was taken.
		assertTrue("the screen froze", System.nanoTime() - start < 4000000000L);
		assertFalse(wait.isShowing());
		TextView address = map.findViewById(R.id.order_address);
		// Coordinates show with five decimals, so the driver's 31.2320 appears as 31.23200.
		waitFor("the driver's address", 5000, () -> address.getText().toString().contains("31.23200,121.47500"));
		// The suffix holds the tip of 4 chosen in order(2, 1, 4).
		assertTrue(address.getText().toString().endsWith("（我加价4元）"));
		// A position change from the driver must move the first car in userList; the check uses
		// ==, so the latitude has to arrive unchanged.
		driver.send(0x0011, new IMMsgUserPosChange(driver.sessionId, driver.userId, (byte) 0, 31.2312, 121.4742));
		waitFor("the car to follow its driver", 10000, () -> map.userList.get(0).getLat() == 31.2312);

		map.findViewById(R.id.call_view).performClick();
		// The call button dials the phone number the driver sent with the state change, and the
		// server logs the call against the order.
		assertEquals("tel:13911112222", shadowOf(map).getNextStartedActivity().getDataString());
		waitForLog("call order " + o.getOrderId() + " by " + DriveToApplication.userId);

		// Cancelling asks for confirmation first; the 2 s bound around the confirm click catches a
		// blocked UI thread.
		map.findViewById(R.id.cancel_view).performClick();
		start = System.nanoTime();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue("the screen froze", System.nanoTime() - start < 2000000000L);
		// After confirming, the next started activity is an ACTION_CALL intent.
		assertEquals(Intent.ACTION_CALL, shadowOf(map).getNextStartedActivity().getAction());
		// After three time steps the order panel is gone and the bottom bar is back.
		passTime(3);
		assertEquals(View.GONE, map.findViewById(R.id.order_tab).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.bottom_view).getVisibility());
		// The driver gets two state notices in order: first status 5 from its own take, then 6
		// from the passenger's cancel.
		IMMsgOrderStateChangeNotify taken = driver.receive(0x1024);
		assertEquals(5, taken.getOrderStatus());
		IMMsgOrderStateChangeNotify cancelled = driver.receive(0x1024);
		assertEquals(6, cancelled.getOrderStatus());
	}

	@Test
	public void withoutAFixOrAnOrderOfItsOwnThePassengerMapStaysUp() throws Exception {
		// The map is opened while logged in, and then its location is cleared.
		map = open(PassengerMapActivity.class, loginAs(1, 31.2304, 121.4737));
		DriveToApplication.myLocation = null;
		// Pressing the location button with no location, then a notice and six time steps, must
		// not bring up the order-taken view.
		map.findViewById(R.id.btnLocation).performClick();
		notice(99, 5);
		passTime(6);
		assertEquals(View.GONE, map.findViewById(R.id.order_title_view).getVisibility());
	}

	@Test
	public void countdownRunningOutCancelsAndOffersAHigherTip() throws Exception {
		order(0, 0, 2);
		// Lets background threads hand the order notice to the wait dialog before timers run,
		// about 1 s of real time in 20 ms steps.
		for (int i = 0; i < 50; i++) { // the order notice reaches the wait dialog
			idle();
			Thread.sleep(20);
		}
		// 61 steps carry the countdown past its start value of 60.
		passTime(61);
		waitForLog("state 4 order ");
		// When the countdown runs out, the server logs state 4 for the order and the wait dialog
		// gives way to a CustomOrderTimeDialog.
		assertTrue(logged("state 4 order ") && ShadowDialog.getLatestDialog() instanceof CustomOrderTimeDialog);
		// Ordering again reopens the tip dialog one item higher than before, 1 to 2, with a title
		// that advises a higher tip.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnReOrder).performClick();
		CustomDialog again = PassengerMapActivity.customDialog;
		assertEquals(2, ((WheelView) again.findViewById(R.id.face_inc)).getCurrentItem());
		assertEquals("用车高峰，建议您多加小费\n确保您及时用车",
				((TextView) again.findViewById(R.id.title_des)).getText().toString());
	}
}
