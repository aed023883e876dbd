/*
 * Runs HeartBeatService and LocationService under Robolectric against the test server. The tests
 * check when heartbeats and positions are sent and which events start a fresh login. Each test
 * logs in, then builds both services from the intents that login queued. @After destroys them and
 * unmutes the server so state does not leak between tests. Outcomes are read from the server's log
 * and from DriveToApplication.sessionId changing.
 */
package com.velratro.driveto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DeviceShadow;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.network.JniUdpCallBack;
import com.velratro.driveto.protocol.IMErrorCode;
import com.velratro.driveto.protocol.IMMsgLogState;
import com.velratro.driveto.ui.PassengerMapActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The heartbeat service and the position service. */
public class BackgroundServicesTest extends AppTestBase {
	private ServiceController<HeartBeatService> heartbeat;
	private ServiceController<LocationService> position;

	/** Logs in as a passenger and runs the services the login started; the map's intent. */
	private Intent loginAndRunServices(long heartbeatMs) throws Exception {
		Intent map = loginAs(1, 31.2304, 121.4737);
		// getNextStartedService consumes the queue in start order, heartbeat first, so these two
		// calls must stay in this sequence.
		Intent hb = shadowOf(DriveToApplication.app).getNextStartedService();
		// Zero keeps the service's own interval; a positive value overrides it in milliseconds.
		if (heartbeatMs > 0) {
			hb.putExtra(HeartBeatService.PARAM_KEY_TIME_INTERVAL, heartbeatMs);
		}
		heartbeat = Robolectric.buildService(HeartBeatService.class, hb).create().startCommand(0, 1);
		position = Robolectric.buildService(LocationService.class,
				shadowOf(DriveToApplication.app).getNextStartedService()).create().startCommand(0, 1);
		return map;
	}

	@After
	public void stopServices() {
		server.silent = false;
		if (heartbeat != null) {
			heartbeat.destroy();
		}
		if (position != null) {
			position.destroy();
		}
	}

	private int count(String line) {
		synchronized (server) {
			int n = 0;
			for (String l : server.log) {
				n += l.equals(line) ? 1 : 0;
			}
			return n;
		}
	}

	@Test
	public void heartbeatIsSentEachIntervalAndAtOnceOnANetworkChange() throws Exception {
		loginAndRunServices(0);
		String beat = "heartbeat " + DriveToApplication.sessionId;
		waitForLog(beat);
		int before = count(beat);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The condition is exact, so a regular beat falling in the same window would push the
		// count past before + 1 and the wait would time out.
		waitFor("a heartbeat on the network change", 5000, () -> count(beat) == before + 1);
	}

	@Test
	public void threeMissedHeartbeatsStartTheLoginChainAgain() throws Exception {
		loginAndRunServices(300);
		int session = DriveToApplication.sessionId;
		waitForLog("heartbeat " + session);
		// While silent the server leaves the 300 ms beats unanswered; 5.5 s spans well over three
		// intervals.
		server.silent = true;
		Thread.sleep(5500);
		server.silent = false;
		waitFor("a new session", 20000, () -> DriveToApplication.sessionId != session);
		waitForLog("heartbeat " + DriveToApplication.sessionId);
	}

	@Test
	public void missesCountFromZeroWhenTheHeartbeatStartsAgain() throws Exception {
		loginAndRunServices(0);
		waitForLog("heartbeat " + DriveToApplication.sessionId);
		Thread.sleep(300); // its answer
		idle();
		JniUdpCallBack udp = new JniUdpCallBack(); // as NDK_UDP reports a heartbeat it gave up on
		// 4099 is 0x1003, the id the message map gives IMMsgLoginHeartBeatReply; two give-ups stay
		// below the three misses that restart the login.
		udp.onError(4099, IMErrorCode.UDP_GIVEUP_MSG);
		udp.onError(4099, IMErrorCode.UDP_GIVEUP_MSG);
		idle();
		// Starting the command again must zero the miss count, so the third give-up counts as one
		// and no service is stopped.
		heartbeat.startCommand(0, 2); // a new login
		udp.onError(4099, IMErrorCode.UDP_GIVEUP_MSG);
		idle();
		assertNull(shadowOf(DriveToApplication.app).getNextStoppedService());
	}

	@Test
	public void heartbeatAnsweredZeroStartsTheLoginChainAgain() throws Exception {
		loginAndRunServices(300);
		int session = DriveToApplication.sessionId;
		// A log state of 0 for the app's own session makes the server answer the next heartbeat as
		// unknown.
		new Peer().send(0x0004, new IMMsgLogState(session, DriveToApplication.userId, (byte) 0));
		waitForLog("heartbeat " + session + " unknown");
		waitFor("a new session", 20000, () -> DriveToApplication.sessionId != session);
	}

	@Test
	public void outOfServiceNoticeStartsTheLoginChainAgain() throws Exception {
		loginAndRunServices(0);
		giveFix(48.8566, 2.3522);
		// The out-of-area fix is still reported, and the fresh login that follows is logged by the
		// server as out of area.
		waitForLog("position " + DriveToApplication.userId + " 48.8566,2.3522");
		waitForLog("login " + DeviceShadow.IMEI + " role 1 out of area");
	}

	/** Two steps of about 6.7 m north from the given latitude: only the second is sent. */
	private void walkNorth(double step1, double step2) throws Exception {
		int user = DriveToApplication.userId;
		giveFix(step1, 121.4737);
		giveFix(step2, 121.4737);
		waitForLog("position " + user + " " + step2 + ",121.4737");
		assertFalse(logged("position " + user + " " + step1 + ",121.4737"));
	}

	@Test
	public void positionIsSentOnlyAfterAMoveOfMoreThanTenMetresWithTheMapOpen() throws Exception {
		open(PassengerMapActivity.class, loginAndRunServices(300));
		// Each step is 0.00006° of latitude, about 6.7 m. The first is under 10 m from 31.2304;
		// the second reaches 0.00012°, about 13.3 m, so only it is sent.
		walkNorth(31.23046, 31.23052);
		// a new login starts the position service again, after the map's listener
		int session = DriveToApplication.sessionId;
		new Peer().send(0x0004, new IMMsgLogState(session, DriveToApplication.userId, (byte) 0));
		waitFor("a new session", 20000, () -> DriveToApplication.sessionId != session);
		// The old controller is destroyed so that only the service started by the new login
		// reports.
		position.destroy();
		position = Robolectric.buildService(LocationService.class,
				shadowOf(DriveToApplication.app).getNextStartedService()).create().startCommand(0, 1);
		// Counted from the last sent 31.23052, these steps are again about 6.7 m and 13.3 m.
		walkNorth(31.23058, 31.23064);
	}
}
