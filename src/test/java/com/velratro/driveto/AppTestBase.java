package com.velratro.driveto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velratro.driveto.R;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMMsg;
import com.velratro.driveto.protocol.IMMsgLogin;
import com.velratro.driveto.protocol.IMMsgLoginReply;
import com.velratro.driveto.protocol.IMMsgOrderStateChangeNotify;
import com.velratro.driveto.protocol.IMMsgRegToIMServer;
import com.velratro.driveto.protocol.IMMsgRegToIMServerReply;
import com.velratro.driveto.protocol.IMMsgStruct;
import com.velratro.driveto.protocol.IMPacket;
import com.velratro.driveto.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.DriveToServer;

/**
 * Plays the device and the other party for the end-to-end tests: one stubs/server on loopback for
 * the whole run (the app's server URL setting points at it), GPS fixes, SMS delivery, and a UDP
 * peer that speaks the app's own protocol classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static DriveToServer server;
	protected Context app;

	@Before
	public void freshProcess() throws Exception {
		// The server is static, so it starts once per JVM and is shared by every test. Port 0 lets
		// the system pick free ports, and the property must carry the chosen HTTP port.
		if (server == null) {
			server = new DriveToServer(0, 0);
			server.start();
			System.setProperty("driveto.server", "http://127.0.0.1:" + server.httpPort() + "/");
		}
		app = DriveToApplication.app;
		DeviceShadow.connectWifi(app);
		// a new app process: no fix, no session, no screens yet
		DriveToApplication.myLocation = null;
		DriveToApplication.address = null;
		DriveToApplication.activityList.clear();
		MainActivity.isLogined = false;
		com.velratro.driveto.ui.PassengerMapActivity.isTakeOrder = false;
		// Clears the last SMS so that deliverSms() cannot forward a message sent in an earlier
		// test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given seconds pass on the device's clock, running what falls due. */
	protected static void passTime(int seconds) {
		// Advances the looper's clock rather than the wall clock. Delayed messages due within the
		// window run, while background threads get no extra real time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
	}

	/** Runs the main looper until the condition holds, or fails after the time in ms. */
	protected static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		// The deadline uses the monotonic nanoTime. The condition is checked after every idle, and
		// an exception it throws ends the wait.
		long end = System.nanoTime() + ms * 1000000L;
		while (System.nanoTime() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	protected static boolean logged(String line) {
		// Reads the log under the server's lock, as count() does. This is a substring match, so
		// "heartbeat 5" also matches "heartbeat 51".
		synchronized (server) {
			for (String l : server.log) {
				if (l.contains(line)) {
					return true;
				}
			}
			return false;
		}
	}

	protected static void waitForLog(String line) throws Exception {
		waitFor("server log '" + line + "'", 15000, () -> logged(line));
	}

	protected void giveFix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix carries a 5 m accuracy and the current time. idle() then delivers it to
		// listeners on the main looper.
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app, screen));
	}

	/** Clicks the view and opens the screen it started. */
	protected <T extends Activity> T follow(Activity from, int view, Class<T> screen) {
		from.findViewById(view).performClick();
		// This takes the started intent off the queue. If the click started nothing, it is null
		// and the next line throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
		return open(screen, next);
	}

	/** The activity the app asked to start last, checked against the expected screen. */
	protected Intent started(Class<?> screen) throws Exception {
		// Peeking leaves the intent queued while polling. Only once it names the expected screen
		// is it taken off below.
		waitFor(screen.getSimpleName() + " to be started", 20000, () -> {
			Intent next = shadowOf((android.app.Application) app).peekNextStartedActivity();
			return next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(screen.getName());
		});
		return shadowOf((android.app.Application) app).getNextStartedActivity();
	}

	/** Logs in from the main screen with the role's button at the given fix; the map's intent. */
	protected Intent loginAs(int role, double lat, double lon) throws Exception {
		// Role 0 uses the driver button and the driver map; any other value uses the passenger
		// ones. For role 0 the device is first marked registered, both in memory and in saved
		// preferences.
		if (role == 0) {
			DriveToApplication.isReg = true;
			com.velratro.driveto.Preferences.saveIsReg(true);
		}
		MainActivity main = open(MainActivity.class);
		main.findViewById(role == 0 ? R.id.btnDriver : R.id.btnPassenger).performClick();
		idle();
		giveFix(lat, lon);
		return started(role == 0 ? com.velratro.driveto.ui.DriverMapActivity.class
				: com.velratro.driveto.ui.PassengerMapActivity.class);
	}

	/** The SMS centre: forwards the app's last text message to the server as sent from this number. */
	protected void deliverSms(String fromNumber) throws Exception {
		// Returns null if the app has sent no SMS since freshProcess(). The form body URL-encodes
		// the destination and the text but not fromNumber.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/Sms")
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("from=" + fromNumber + "&to=" + URLEncoder.encode(sms.getDestinationAddress(), "UTF-8")
					+ "&text=" + URLEncoder.encode(sms.getText(), "UTF-8")).getBytes("UTF-8"));
		}
		// Sends the request and waits for the reply; the status is not checked.
		c.getResponseCode();
	}

	/** An order state notice as the IM link hands it to the screens, for an order the server
	 * would not tell this device of. */
	protected void notice(int orderId, int status) {
		IMMsgOrderStateChangeNotify n = new IMMsgOrderStateChangeNotify();
		n.setOrderId(orderId);
		// The status is cut to one byte, so values above 127 wrap when read as signed.
		n.setOrderStatus((byte) status);
		// 0x1024 is the order state change message id. The broadcast is limited to the app's
		// package and carries the FINISHED status, as a completed receive would.
		app.sendBroadcast(new Intent(IMMsgReceiver.makeAction((short) 0x1024)).setPackage(app.getPackageName())
				.putExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_FINISHED)
				.putExtra(IMMsgReceiver.RECEIVER_MSG, n));
		idle();
	}

	/** Every text the view tree shows. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** The other party: a client of the IM server on its own UDP socket. */
	protected static class Peer {
		public final DatagramSocket socket;
		public int userId;
		public int sessionId;

		public Peer() throws Exception {
			// Binds to loopback on a free port. The 200 ms timeout lets receive() return to check
			// its deadline.
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			socket.setSoTimeout(200);
		}

		public void send(int command, IMMsg msg) throws Exception {
			// The total length is the body plus the 42 framing bytes. For example, an 8-byte body
			// gives 50.
			byte[] data = new IMPacket(new IMMsgStruct(msg.getLength() + 42, 1, (short) command, 1, 1), msg).getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), server.udpPort()));
		}

		/** The next message with this id that the server sends here. */
		@SuppressWarnings("unchecked")
		public <T extends IMMsg> T receive(int command) throws Exception {
			// Waits up to 10 s. Datagrams longer than 4096 bytes are cut to the buffer.
			long end = System.nanoTime() + 10000000000L;
			byte[] buf = new byte[4096];
			while (System.nanoTime() < end) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				byte[] data = java.util.Arrays.copyOf(buf, p.getLength());
				// Keeps only packets with byte 8 zero whose little-endian id at bytes 30–31
				// matches. Any other packet is dropped, not kept for a later call.
				if (data[8] == 0 && ((data[30] & 0xff) | (data[31] << 8)) == command) {
					return (T) new IMPacket(data).getMsg();
				}
			}
			fail("no message " + Integer.toHexString(command));
			return null;
		}

		/** Logs in and registers with the IM server at the given position. */
		public Peer login(String imei, int role, double lat, double lon) throws Exception {
			// Login must come first, because registration needs the reply's user id and IM id.
			send(0x0001, new IMMsgLogin(imei.getBytes(), (byte) role, lat, lon, 1, (byte) 0, 1, "peer".getBytes(),
					"peer".getBytes()));
			IMMsgLoginReply reply = receive(0x1001);
			userId = reply.getUserId();
			send(0x0002, new IMMsgRegToIMServer(userId, (byte) role, lat, lon, reply.getImId(), (byte) 1));
			IMMsgRegToIMServerReply reg = receive(0x1002);
			sessionId = reg.getsId();
			return this;
		}
	}
}
