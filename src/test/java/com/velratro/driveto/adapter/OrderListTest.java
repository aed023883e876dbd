/*
 * Checks PassengerCallCarAdapter against hand-built order notices: which orders it keeps and in
 * what order, how it stores a countdown per order id, and that a recycled row follows the order it
 * is rebound to. The device position is set through the static DriveToApplication.myLocation, and
 * the adapter's result depends on it.
 */
package com.velratro.driveto.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velratro.driveto.R;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The driver's order list: the five nearest, highest tip first, and the countdown bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
	private static IMMsgClientOrderNotify order(int id, double lat, int tip) {
		// Builds the raw little-endian bytes the message is parsed from: id at 0, latitude at 42,
		// longitude at 50 and tip at 58, plus two more fields; every other byte stays zero.
		ByteBuffer b = ByteBuffer.allocate(IMMsgClientOrderNotify.Length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, id).putDouble(42, lat).putDouble(50, 121.4737).putInt(58, tip).putInt(62, 45).put(66, (byte) 1);
		return new IMMsgClientOrderNotify(b.array());
	}

	private static void deviceAt(double lat, double lon) {
		Location here = new Location("gps");
		here.setLatitude(lat);
		here.setLongitude(lon);
		DriveToApplication.myLocation = here;
	}

	@Test
	public void keepsTheFiveNearestOrdersWithTheHighestTipFirst() {
		deviceAt(31.2304, 121.4737);
		List<IMMsgClientOrderNotify> orders = new ArrayList<IMMsgClientOrderNotify>();
		int[] tips = { 2, 10, 9, 66, 0, 100, 50 };
		for (int i = 0; i < tips.length; i++) {
			// Order n lies (n-1) × 0.001° of latitude north of the device, so distance grows with
			// the id.
			orders.add(order(i + 1, 31.2304 + 0.001 * i, tips[i]));
		}
		PassengerCallCarAdapter adapter = new PassengerCallCarAdapter(RuntimeEnvironment.getApplication(), orders);
		assertEquals(5, adapter.getCount());
		// The five nearest are orders 1 to 5, with tips 2, 10, 9, 66 and 0; sorted by tip that
		// gives 66, 10, 9, 2, 0, and tips 100 and 50 drop out as farther away.
		int[] expected = { 66, 10, 9, 2, 0 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((IMMsgClientOrderNotify) adapter.getItem(i)).getTip());
		}
		// With no position, the adapter keeps no orders at all.
		DriveToApplication.myLocation = null;
		adapter.setList(orders);
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void countdownTimesAreKeptPerOrder() {
		PassengerCallCarAdapter adapter = new PassengerCallCarAdapter(RuntimeEnvironment.getApplication(), null);
		// An id that was never set reads as 0.
		assertEquals(0, adapter.getMyCountTime(7));
		adapter.setMyCountTime(7);
		// With no explicit time, setMyCountTime uses NewOrderDismissPollingTime.
		assertEquals(DriveToApplication.NewOrderDismissPollingTime, adapter.getMyCountTime(7));
		adapter.setMyCountTime(8, 12);
		adapter.removeMyCountTime(7);
		assertEquals(0, adapter.getMyCountTime(7));
		assertEquals(12, adapter.getMyCountTime(8));
		adapter.removeAllCountTime();
		assertEquals(0, adapter.getMyCountTime(8));
	}

	@Test
	public void aRecycledRowCountsDownOnlyItsNewOrder() {
		deviceAt(31.2304, 121.4737);
		List<IMMsgClientOrderNotify> orders = new ArrayList<IMMsgClientOrderNotify>();
		orders.add(order(1, 31.2304, 5));
		orders.add(order(2, 31.2314, 9));
		PassengerCallCarAdapter adapter = new PassengerCallCarAdapter(RuntimeEnvironment.getApplication(), orders);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, parent);
		// Lets the row's first order count down for half a second before the row is reused for the
		// other order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		adapter.setMyCountTime(((IMMsgClientOrderNotify) adapter.getItem(1)).getOrderId(), 10);
		adapter.getView(1, row, parent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		String shown = ((Button) row.findViewById(R.id.btn_ignore)).getText().toString();
		// Ten seconds less the ticks in 1.7 s leaves 8 or 9 on the button; the range allows for
		// tick timing.
		assertTrue(shown, shown.matches("忽略\\([89]\\)"));
	}
}
