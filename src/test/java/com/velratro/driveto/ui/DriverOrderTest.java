/*
 * Plays a driver's order flow against the test server, with Peer objects acting as the passenger
 * and a rival driver. driverOnTheMap logs the passenger in before the driver, so the peer can
 * order at once. passengerOrders sends an order and waits until the map lists it; take accepts the
 * first row and waits for the order tab. Results come from the server log, the map's list and
 * tabs, the call record count and the notices the passenger peer receives.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mapapi.MapView;
import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomDriverFinishOrOrderCancelDialog;
import com.velratro.driveto.protocol.IMMsgClientOrder;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.protocol.IMMsgLogState;
import com.velratro.driveto.protocol.IMMsgOrderStateChange;
import com.velratro.driveto.protocol.IMMsgOrderStateChangeNotify;
import com.velratro.driveto.protocol.IMMsgUserPosChangeNotify;
import com.velratro.driveto.provider.CallRecordsProvider;
import com.velratro.driveto.util.SoundsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The driver takes orders, the driver during an order, an order notice on Settings. */
public class DriverOrderTest extends AppTestBase {
	private DriverMapActivity map;
	private Peer passenger;

	private void driverOnTheMap(String passengerImei) throws Exception {
		passenger = new Peer().login(passengerImei, 1, 31.2310, 121.4745);
		map = open(DriverMapActivity.class, loginAs(0, 31.2304, 121.4737));
	}

	/** The passenger peer orders; the order id the server gave. */
	private int passengerOrders(int tip) throws Exception {
		passenger.send(0x0021, new IMMsgClientOrder(passenger.sessionId, passenger.userId, (byte) 1, 31.2310,
				121.4745, tip, "Ma", "13922223333", "peer", "peer"));
		// The order id comes from the notice the peer receives; the map may list the order later,
		// hence the wait.
		IMMsgClientOrderNotify o = passenger.receive(0x1022);
		waitFor("the order in the list", 10000, () -> map.isOrderExist(o.getOrderId()));
		return o.getOrderId();
	}

	private View row(int index) {
		ListView list = map.call_car_list;
		// The list has no child views until it is measured and laid out, here at a fixed 480 by
		// 800.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(index);
	}

	private int records() {
		CallRecordsProvider provider = new CallRecordsProvider();
		int n = provider.getCount();
		provider.close();
		return n;
	}

	/** Takes the only listed order; the server's state 5 for this driver completes it. */
	private int take() throws Exception {
		int id = passengerOrders(5);
		row(0).findViewById(R.id.btn_rev).performClick();
		// Acceptance is checked on the server first, then on screen once the order tab shows.
		waitForLog("state 5 order " + id + " by " + DriveToApplication.userId);
		waitFor("the order taken", 10000, () -> map.findViewById(R.id.order_tab).getVisibility() == View.VISIBLE);
		return id;
	}

	private void assertIdle() {
		assertEquals(View.GONE, map.findViewById(R.id.order_tab).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.tab).getVisibility());
	}

	@Test
	public void newOrderIsListedWithCountdownAndSoundAndIgnoreDropsIt() throws Exception {
		// The pool is a private static field of SoundsHelper, read by reflection so its played
		// list can be cleared before the order arrives.
		SoundPool pool = ReflectionHelpers.getStaticField(SoundsHelper.class, "sp");
		shadowOf(pool).clearPlayed();
		driverOnTheMap("860000000000801");
		passengerOrders(5);
		assertEquals(View.VISIBLE, map.call_car_list.getVisibility());
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.order));
		Button ignore = row(0).findViewById(R.id.btn_ignore);
		passTime(2);
		// Two seconds after the order the ignore label counts in the fifties; a pattern is used so
		// the exact second does not matter.
		assertTrue(ignore.getText().toString().matches("忽略\\(5[0-9]\\)"));
		ignore.performClick();
		idle();
		// Ignoring the only order empties the list, which also hides it.
		assertEquals(0, map.orderList.size());
		assertEquals(View.GONE, map.call_car_list.getVisibility());
	}

	@Test
	public void takingAnOrderCallsThePassengerSavesTheCallAndShowsThePassenger() throws Exception {
		driverOnTheMap("860000000000802");
		int id = take();
		assertTrue(logged("call order " + id + " by " + DriveToApplication.userId));
		assertEquals("tel:13922223333", shadowOf(map).getNextStartedActivity().getDataString());
		// Taking the order places the call, which is saved as one record and started as a tel:
		// intent.
		assertEquals(1, records());
		IMMsgUserPosChangeNotify shown = map.userList.get(0);
		assertEquals(passenger.userId, shown.getUserId());
		MapView view = map.findViewById(R.id.bmapView);
		int overlays = view.getOverlays().size();
		passenger.send(0x0004, new IMMsgLogState(passenger.sessionId, passenger.userId, (byte) 0));
		// The passenger's logout must remove exactly one overlay, its marker.
		waitFor("the passenger's marker to go", 10000, () -> view.getOverlays().size() == overlays - 1);
	}

	@Test
	public void orderTakenByAnotherDriverOrCancelledByThePassengerIsRemoved() throws Exception {
		driverOnTheMap("860000000000803");
		Peer other = new Peer().login("860000000000804", 0, 31.2400, 121.4800);
		int first = passengerOrders(5);
		int[] left = { passengerOrders(10), passengerOrders(7), passengerOrders(6) };
		other.send(0x0023, new IMMsgOrderStateChange(first, other.sessionId, other.userId, (byte) 0, "13955556666",
				"Qi", 31.24, 121.48, (byte) 5));
		waitFor("the taken order to go", 10000, () -> !map.isOrderExist(first));
		// With three orders left the list height must be 420 dp in pixels.
		assertEquals((int) (420 * DriveToApplication.dm.density), map.call_car_list.getLayoutParams().height);
		for (int second : left) {
			assertTrue(map.isOrderExist(second));
			// Status 4 from the passenger removes each remaining order in turn; after the last,
			// the list is hidden.
			passenger.send(0x0023, new IMMsgOrderStateChange(second, passenger.sessionId, passenger.userId,
					(byte) 1, "13922223333", "Ma", 31.2310, 121.4745, (byte) 4));
			waitFor("the cancelled order to go", 10000, () -> !map.isOrderExist(second));
		}
		assertEquals(View.GONE, map.call_car_list.getVisibility());
	}

	@Test
	public void driverCallsFinishesAndCancelsAndTheNoticesReturnTheMapToIdle() throws Exception {
		driverOnTheMap("860000000000901");
		int id = take();
		map.findViewById(R.id.call_view).performClick();
		// One record from taking the order plus one from the call button.
		assertEquals(2, records());
		map.findViewById(R.id.cancel_view).performClick();
		// Confirming finishes the order, which the server logs as state 10.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitForLog("state 10 order " + id + " by " + DriveToApplication.userId);
		waitFor("idle after finishing", 10000, () -> map.findViewById(R.id.order_tab).getVisibility() == View.GONE);
		assertIdle();

		int next = take();
		map.findViewById(R.id.cancel_view).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDriverFinishOrOrderCancelDialog);
		// The dialog's cancel button calls the passenger, logged first, and then sends state 7.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		waitForLog("call order " + next + " by " + DriveToApplication.userId);
		waitForLog("state 7 order " + next + " by " + DriveToApplication.userId);
		waitFor("idle after the cancel", 10000, () -> map.findViewById(R.id.order_tab).getVisibility() == View.GONE);
		IMMsgOrderStateChangeNotify told;
		// Earlier notices may still be queued for the peer, so they are drained until the one for
		// this order with status 7 arrives.
		do {
			told = passenger.receive(0x1024);
		} while (told.getOrderId() != next || told.getOrderStatus() != 7);
	}

	@Test
	public void passengersCancelDuringTheOrderReturnsTheMapToIdle() throws Exception {
		driverOnTheMap("860000000000902");
		int id = take();
		passenger.send(0x0023, new IMMsgOrderStateChange(id, passenger.sessionId, passenger.userId, (byte) 1,
				"13922223333", "Ma", 31.2310, 121.4745, (byte) 6));
		long start = System.nanoTime();
		waitFor("idle after the passenger's cancel", 20000, () -> {
			// Each poll advances the clock one second so the screen's timers run; the elapsed
			// check below catches a main thread blocked for 5 s or more.
			passTime(1);
			return map.findViewById(R.id.order_tab).getVisibility() == View.GONE;
		});
		assertTrue("the screen froze", System.nanoTime() - start < 5000000000L);
		assertIdle();
	}

	@Test
	public void withoutAFixOrAHeldOrderTheDriverMapStaysUp() throws Exception {
		driverOnTheMap("860000000000903");
		int first = passengerOrders(5);
		// With no fix, the location button must not take the driver off the map.
		DriveToApplication.myLocation = null;
		map.findViewById(R.id.btnLocation).performClick();
		passengerOrders(6);
		notice(first, 7);
		assertEquals(0, records());
		assertIdle();
		// Message 98 carries the first order's id in arg1 and must show the order tab, although
		// that order was noticed with state 7.
		Message.obtain(DriverMapActivity.handler, 98, first, 0).sendToTarget();
		idle();
		assertEquals(View.VISIBLE, map.findViewById(R.id.order_tab).getVisibility());
	}

	@Test
	public void aScreenDropsItsOrderListenerWhateverTheRoleBecomes() throws Exception {
		DriveToApplication.role = 0;
		org.robolectric.android.controller.ActivityController<SettingActivity> driver =
				org.robolectric.Robolectric.buildActivity(SettingActivity.class).setup();
		// Counted while the driver screen is alive, so its destroy must drop exactly one receiver
		// even though the role changed.
		int listening = shadowOf(DriveToApplication.app).getRegisteredReceivers().size();
		DriveToApplication.role = 1;
		driver.destroy();
		assertEquals(listening - 1, shadowOf(DriveToApplication.app).getRegisteredReceivers().size());
		org.robolectric.android.controller.ActivityController<SettingActivity> passenger =
				org.robolectric.Robolectric.buildActivity(SettingActivity.class).setup();
		DriveToApplication.role = 0;
		// Destroying after the role switches back must not throw.
		passenger.destroy();
	}

	@Test
	public void newOrderWhileOnSettingsOpensTheDriverMapWithIt() throws Exception {
		passenger = new Peer().login("860000000001001", 1, 31.2310, 121.4745);
		loginAs(0, 31.2304, 121.4737);
		SettingActivity settings = open(SettingActivity.class);
		passenger.send(0x0021, new IMMsgClientOrder(passenger.sessionId, passenger.userId, (byte) 1, 31.2310,
				121.4745, 8, "Ma", "13922223333", "peer", "peer"));
		IMMsgClientOrderNotify o = passenger.receive(0x1022);
		waitFor("the driver map", 10000, () -> {
			// peek leaves the intent queued, so getNextStartedActivity below still returns it to
			// open the map with.
			Intent next = shadowOf(settings).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(DriverMapActivity.class.getName());
		});
		map = open(DriverMapActivity.class, shadowOf(settings).getNextStartedActivity());
		assertTrue(map.isOrderExist(o.getOrderId()));
		assertEquals(View.VISIBLE, map.call_car_list.getVisibility());
	}
}
