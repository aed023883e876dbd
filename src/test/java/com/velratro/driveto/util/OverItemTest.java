package com.velratro.driveto.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.protocol.IMMsgUserPosChangeNotify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The users' overlay: a tapped marker's bubble tells of that marker's user. */
@RunWith(RobolectricTestRunner.class)
public class OverItemTest {
	/**
	 * Builds a position notice for one user with the given tip.
	 */
	private static IMMsgUserPosChangeNotify user(int id, double lat, double lon, int tip) {
		IMMsgUserPosChangeNotify u = new IMMsgUserPosChangeNotify();
		u.setUserId(id);
		u.setLat(lat);
		u.setLon(lon);
		u.setTip(tip);
		return u;
	}

	@Test
	public void aDriverTappingAMarkerBeforeAFixSeesThatMarkersTip() {
		Context context = RuntimeEnvironment.getApplication();
		DriveToApplication.role = 0;
		DriveToApplication.isReg = true;
		DriveToApplication.myLocation = null;
		List<IMMsgUserPosChangeNotify> users = new ArrayList<IMMsgUserPosChangeNotify>();
		// A user at 0,0 is left out of the overlay, so only user 12 becomes item 0.
		users.add(user(11, 0, 0, 1));
		users.add(user(12, 31.2310, 121.4745, 7));
		MapView map = new MapView(context, null);
		View pop = LayoutInflater.from(context).inflate(R.layout.pop, null);
		map.addView(pop);
		Drawable marker = context.getResources().getDrawable(R.drawable.person);
		OverItem overlay = new OverItem(marker, context, users, map, pop, 0, false);
		// Driver role, registered, with no own location fix yet.
		assertEquals(1, overlay.size());
		overlay.onTap(0);
		// The bubble shows the tapped user's tip of 7.
		assertEquals("小费7元", ((TextView) pop.findViewById(R.id.top_txv)).getText().toString());
		assertEquals(View.VISIBLE, pop.getVisibility());
	}
}
