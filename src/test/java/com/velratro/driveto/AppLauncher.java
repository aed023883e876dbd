/*
 * Starts the app's launcher screen under Robolectric with Wi-Fi connected and a GPS fix, lets it
 * settle, then prints the visible screen, any dialog still open and the latest toast to standard
 * output. It asserts nothing; the printout is the result.
 */
package com.velratro.driveto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host: Robolectric plays the phone. The device has its IMEI and IMSI (DeviceShadow) and a GPS
 * fix; the manifest's launcher activity starts under the manifest's application class, and what
 * the screen shows is printed. Run through the README's start command, not as a job test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DeviceShadow.connectWifi(app);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The position comes from the driveto.lat and driveto.lon system properties, with built-in
		// defaults when they are unset.
		fix.setLatitude(Double.parseDouble(System.getProperty("driveto.lat", "31.2304")));
		fix.setLongitude(Double.parseDouble(System.getProperty("driveto.lon", "121.4737")));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity the package declares for MAIN/LAUNCHER; get(0) throws if there
		// is none.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<?> screen = Class.forName(launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		android.app.Activity activity = Robolectric.buildActivity((Class<android.app.Activity>) screen).setup().get();
		// Idles the main looper 50 times with 20 ms sleeps, about one second of wall time, so that
		// work other threads post back gets run.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("== " + app.getClass().getSimpleName() + " / " + screen.getSimpleName());
		print(activity.getWindow().getDecorView(), "");
		// Only the latest dialog is checked, and it is printed only while it is still showing.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View v, String indent) {
		// An invisible view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Image buttons carry no text, so their content description is printed; other views print
		// only non-empty text.
		if (v instanceof ImageButton) {
			System.out.println(indent + "[button] " + v.getContentDescription());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children share the parent's indent, so the output is flat.
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
