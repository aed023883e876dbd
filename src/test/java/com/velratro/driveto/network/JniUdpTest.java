/*
 * Checks that the native UDP layer gives up on packets nobody answers. A heartbeat sent to a
 * loopback socket that never replies must end as one error broadcast carrying UDP_GIVEUP_MSG, and
 * only after at least 3 s of resends. A packet still pending when resetNetwork runs must produce
 * no broadcast.
 */
package com.velratro.driveto.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.protocol.IMErrorCode;
import com.velratro.driveto.provider.DataProvider;

import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;

/** NDK_UDP: a packet nobody acks is resent and then given up as the error broadcast. */
public class JniUdpTest extends AppTestBase {
	@Test
	public void unansweredPacketComesBackAsTheErrorBroadcastAfterTheResends() throws Exception {
		// A one-slot array lets the anonymous receiver hand the intent back to the test thread.
		final Intent[] got = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = intent;
			}
		}, IMMsgReceiver.makeIntentFilter((short) 3, (short) 4099));
		// Port 0 binds any free loopback port; the socket never reads, so no ack comes back.
		DatagramSocket deaf = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		long start = System.nanoTime();
		DataProvider.heartBeat("127.0.0.1", deaf.getLocalPort(), 1, 2);
		waitFor("the error broadcast", 10000, () -> got[0] != null);
		long ms = (System.nanoTime() - start) / 1000000;
		assertTrue(ms + " ms", ms >= 3000);
		assertEquals(IMMsgReceiver.RECEIVER_STATUS_ERROR, got[0].getIntExtra(IMMsgReceiver.RECEIVER_STATUS, 0));
		assertEquals(IMErrorCode.UDP_GIVEUP_MSG, got[0].getIntExtra(IMMsgReceiver.RECEIVER_ERROR_CODE, 0));
		deaf.close();

		got[0] = null;
		DataProvider.heartBeat("127.0.0.1", 9, 1, 2);
		new JniUdp().resetNetwork();
		// 4.5 s outlasts the 3 s the first half measured before its give-up, so a kept packet
		// would have broadcast by now.
		Thread.sleep(4500);
		idle();
		assertEquals(null, got[0]);
	}
}
