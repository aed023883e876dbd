/*
 * Runs the login from MainActivity against the test server. A role button starts it and the
 * device's fix lets it proceed. The tests then check the screen opened, the services started, the
 * static login state and the toasts shown. The failure cases cancel the progress dialog, give a
 * fix outside the service area, or point the login at a socket that never replies.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DeviceShadow;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.service.HeartBeatService;
import com.velratro.driveto.service.LocationService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Passenger login, driver login, and back on the main screen logs out. */
public class LoginTest extends AppTestBase {
	/** Clicks a role button on the main screen and gives the device its fix. */
	private MainActivity login(int button) throws Exception {
		MainActivity main = open(MainActivity.class);
		main.findViewById(button).performClick();
		// The click alone does not complete the login; it continues once the fix arrives.
		giveFix(31.2304, 121.4737);
		return main;
	}

	private void assertServicesStarted(Intent heartbeat) {
		assertEquals(HeartBeatService.class.getName(), heartbeat.getComponent().getClassName());
		// The heartbeat service is handed the test server's loopback address and UDP port.
		assertEquals("127.0.0.1", heartbeat.getStringExtra(HeartBeatService.PARAM_KEY_LOGIN_IP));
		assertEquals(server.udpPort(), heartbeat.getIntExtra(HeartBeatService.PARAM_KEY_LOGIN_PORT, 0));
		assertEquals(LocationService.class.getName(),
				shadowOf(DriveToApplication.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void passengerLoginOpensThePassengerMapAndStartsTheServices() throws Exception {
		login(R.id.btnPassenger);
		started(PassengerMapActivity.class);
		assertEquals(1, DriveToApplication.role);
		assertTrue(DriveToApplication.sessionId >= 1000);
		assertEquals("127.0.0.1", DriveToApplication.address);
		assertServicesStarted(shadowOf(DriveToApplication.app).getNextStartedService());
		assertTrue(logged("login " + DeviceShadow.IMEI + " role 1"));
	}

	@Test
	public void registeredDriverLoginOpensTheDriverMap() throws Exception {
		Preferences.saveIsReg(true);
		DriveToApplication.isReg = true;
		login(R.id.btnDriver);
		started(DriverMapActivity.class);
		assertEquals(0, DriveToApplication.role);
		assertServicesStarted(shadowOf(DriveToApplication.app).getNextStartedService());
	}

	@Test
	public void loginCancelledBeforeTheFixGoesNoFurther() throws Exception {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.btnPassenger).performClick();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		giveFix(31.2304, 121.4737);
		// 200 rounds of 20 ms give about 4 s of real and looper time, enough for a normal login to
		// finish.
		for (int i = 0; i < 200; i++) { // time enough for a whole login
			idle();
			Thread.sleep(20);
		}
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertFalse(MainActivity.isLogined);
	}

	@Test
	public void loginOutsideTheServiceAreaGivesItsToast() throws Exception {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.btnPassenger).performClick();
		giveFix(48.8566, 2.3522);
		waitFor("out of area toast", 15000, () -> "登陆失败，不在服务区！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MainActivity.isLogined);
	}

	@Test
	public void unansweredLoginIsRetriedFiveTimesThenGivesTheNetworkToast() throws Exception {
		java.net.DatagramSocket deaf = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress());
		// Pointing imServer at the deaf socket sends the login to a port where nothing answers.
		server.imServer = "127.0.0.1:" + deaf.getLocalPort();
		try {
			login(R.id.btnPassenger);
			long start = System.nanoTime();
			waitFor("network toast", 60000, () -> "网络不给力，请检查网络连接后重试！".equals(ShadowToast.getTextOfLatestToast()));
			long seconds = (System.nanoTime() - start) / 1000000000L;
			// 6 * 3 + 5 * 2 = 28 s, read as six tries of 3 s each, the first plus five retries,
			// with 2 s between consecutive tries.
			assertTrue(seconds + " s", seconds >= 6 * 3 + 5 * 2);
			assertFalse(MainActivity.isLogined);
		} finally {
			// Restored in finally so a failure does not leave later tests pointed at the deaf
			// socket.
			server.imServer = null;
			deaf.close();
		}
	}

	@Test
	public void backOnTheMainScreenLogsTheSessionOut() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.btnPassenger).performClick();
		giveFix(31.2304, 121.4737);
		started(PassengerMapActivity.class);
		int session = DriveToApplication.sessionId;
		// Pausing and resuming brings the main screen back to the front. That must log the session
		// out with state 0 and stop the heartbeat service.
		controller.pause().resume();
		waitForLog("logstate " + session + " 0");
		assertFalse(MainActivity.isLogined);
		assertEquals(HeartBeatService.class.getName(),
				shadowOf(DriveToApplication.app).getNextStoppedService().getComponent().getClassName());
	}
}
