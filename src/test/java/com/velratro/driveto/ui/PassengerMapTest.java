/*
 * Checks the passenger map against a Peer acting as a driver. The driver appears after the refresh
 * answer and moves on a position notice. A tap opens its popup, and it disappears when it logs
 * out. A second test turns GPS off and follows the prompt both map screens show until its checkbox
 * is ticked.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomDialog;
import com.velratro.driveto.protocol.IMMsgLogState;
import com.velratro.driveto.protocol.IMMsgUserPosChange;
import com.velratro.driveto.protocol.IMMsgUserPosChangeNotify;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The passenger sees drivers, and the GPS prompt on the map screens. */
public class PassengerMapTest extends AppTestBase {
	/**
	 * Matching on latitude as well as user id means an entry still at the old position does not
	 * count as the moved driver.
	 */
	private static boolean shows(PassengerMapActivity map, int userId, double lat) {
		for (IMMsgUserPosChangeNotify u : map.userList) {
			if (u.getUserId() == userId && Math.abs(u.getLat() - lat) < 1e-9) {
				return true;
			}
		}
		return false;
	}

	private static void tap(MapView view, double lat, double lon) {
		// GeoPoint takes microdegrees, so 31.2330 becomes 31233000 before it is projected to
		// screen pixels.
		Point p = view.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
		long t = SystemClock.uptimeMillis();
		// Down and up share one time and place, making a tap with no drag, 5 px above the
		// projected point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
	}

	@Test
	public void passengerSeesReportedDriversTapsOneAndRecentres() throws Exception {
		Peer driver = new Peer().login("860000000000601", 0, 31.2320, 121.4750);
		DriveToApplication.isReg = true;
		PassengerMapActivity map = open(PassengerMapActivity.class, loginAs(1, 31.2304, 121.4737));
		waitFor("the refresh answer", 10000, () -> shows(map, driver.userId, 31.2320));
		MapView view = map.findViewById(R.id.bmapView);
		// Two overlays once the refresh answer has arrived.
		assertEquals(2, view.getOverlays().size());

		// Sends the driver's new position under id 0x0011; the map must move it to the new
		// latitude.
		driver.send(0x0011, new IMMsgUserPosChange(driver.sessionId, driver.userId, (byte) 0, 31.2330, 121.4760));
		waitFor("the position notice", 10000, () -> shows(map, driver.userId, 31.2330));

		tap(view, 31.2330, 121.4760);
		idle();
		assertEquals(View.VISIBLE, map.findViewById(R.id.pop_layout).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// Moving the centre away first gives the location button something to undo.
		view.getController().animateTo(new GeoPoint(30000000, 120000000));
		map.findViewById(R.id.btnLocation).performClick();
		// 31230400 is the passenger's fix 31.2304 in microdegrees; the button also asks the server
		// for a refresh.
		assertEquals(31230400, view.getMapCenter().getLatitudeE6());
		waitForLog("refresh " + DriveToApplication.userId + " -> ");

		// A log state of 0 from the driver must remove it from the list.
		driver.send(0x0004, new IMMsgLogState(driver.sessionId, driver.userId, (byte) 0));
		waitFor("the logout notice", 10000, () -> !shows(map, driver.userId, 31.2330));
	}

	@Test
	public void gpsPromptWhenGpsIsOffUntilDontRemindIsChecked() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, each map screen shows the prompt on opening.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		DriveToApplication.role = 1;
		PassengerMapActivity map = open(PassengerMapActivity.class);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("友情提示", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens the system location settings.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(map).getNextStartedActivity().getAction());
		open(DriverMapActivity.class);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != prompt);
		((CheckBox) shadowOf(again).getView()).setChecked(true);
		assertTrue(Preferences.getIsOpenDialog());
		// Clearing the recorded dialogs makes a null below mean no prompt was shown.
		ShadowAlertDialog.reset();
		open(PassengerMapActivity.class);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
