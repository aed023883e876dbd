/*
 * Tests the protocol test screen, pressing each of its buttons in turn after a login and checking
 * the server log line and the toast each one brings. The order matters, because later buttons use
 * values the screen stores from earlier replies: orderId from the order notice and sId from
 * re-registration.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DeviceShadow;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The protocol test screen, opened directly after a login. */
public class TestScreenTest extends AppTestBase {
	@Test
	public void buttonsSendTheirMessagesAndRepliesAreShown() throws Exception {
		loginAs(1, 31.2304, 121.4737);
		int user = DriveToApplication.userId;
		int session = DriveToApplication.sessionId;
		TestActivity screen = open(TestActivity.class);
		// Synchronizes on the server, the lock the test also holds when it clears the log, so only
		// lines sent by this screen's buttons can match.
		synchronized (server) {
			server.log.clear();
		}

		screen.findViewById(R.id.btnTestHeatBeat).performClick();
		waitForLog("heartbeat " + session);
		// A heartbeat reply shows a success toast.
		waitFor("the reply shown", 10000, () -> "成功".equals(ShadowToast.getTextOfLatestToast()));

		screen.findViewById(R.id.btnTestRefreshPos).performClick();
		waitForLog("refresh " + user + " -> ");
		screen.findViewById(R.id.btnTestUserPosChange).performClick();
		waitForLog("position " + user + " ");
		screen.findViewById(R.id.btnTestClientOrder).performClick();
		waitForLog("tip 10 by " + user);
		screen.findViewById(R.id.btnTestRefreshUser).performClick();
		waitForLog("userinfo " + user);
		// The call and state buttons below need the orderId that the order notice sets.
		waitFor("the order notice taken in", 10000, () -> screen.orderId != 0);
		screen.findViewById(R.id.btnTestOrderPhoneCall).performClick();
		waitForLog("call order " + screen.orderId + " by " + user);
		screen.findViewById(R.id.btnTestOrderStateChange).performClick();
		waitForLog("state 4 order " + screen.orderId + " by " + user);
		assertEquals("成功", ShadowToast.getTextOfLatestToast());

		// Resetting toasts makes each wait below match only the reply to its own button.
		ShadowToast.reset();
		screen.findViewById(R.id.btnTestLogin).performClick();
		waitForLog("login " + DeviceShadow.IMEI + " role 1");
		waitFor("the login reply shown", 10000, () -> "成功".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		screen.findViewById(R.id.btnTestRegToIMServer).performClick();
		// Re-registering gives a new session id; the server logs it with the same user and role 1,
		// and the log state call then uses it.
		waitFor("the registration reply shown", 10000, () -> screen.sId != session);
		assertTrue(logged("session " + screen.sId + " user " + user + " role 1"));
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btnTestLogState).performClick();
		waitForLog("logstate " + screen.sId + " 0");
		// The close button finishes the screen.
		screen.findViewById(R.id.btnClose).performClick();
		assertTrue(screen.isFinishing());
	}
}
