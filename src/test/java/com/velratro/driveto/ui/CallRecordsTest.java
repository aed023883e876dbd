/*
 * Stores three call records through CallRecordsProvider and reads them back two ways. One is the
 * records screen reached from the driver map's button; the other is the provider's count and paged
 * find. Two records share a day, which lets the screen test check that only the first row of a day
 * shows its date header.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.R;
import com.velratro.driveto.entity.CallRecord;
import com.velratro.driveto.provider.CallRecordsProvider;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;

/** Call records, and the provider's offset, page size and newest-first order. */
public class CallRecordsTest extends AppTestBase {
	private static final String[] TIMES = { "2026/12/10 09:05", "2026/12/11 18:30", "2026/12/11 08:00" };

	private void save() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		CallRecordsProvider provider = new CallRecordsProvider();
		for (int i = 0; i < TIMES.length; i++) {
			CallRecord r = new CallRecord();
			r.setName("P" + i);
			r.setPhone("1390000000" + i);
			r.setTime(f.parse(TIMES[i]).getTime());
			provider.insert(r);
		}
		provider.close();
	}

	@Test
	public void recordsScreenListsCallsNewestFirstWithDateAndTime() throws Exception {
		save();
		DriverMapActivity map = open(DriverMapActivity.class);
		TelRecordActivity screen = follow(map, R.id.btnCallRecords, TelRecordActivity.class);
		ListView list = screen.findViewById(R.id.list1);
		// A ListView creates no child rows until it is measured and laid out, so without this
		// getChildAt would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Newest first: the later call on the shared day, then the earlier one with its day header
		// hidden, then the previous day's call.
		String[][] expected = { { "2026/12/11", "13900000001", "18:30" }, { null, "13900000002", "08:00" },
				{ "2026/12/10", "13900000000", "09:05" } };
		for (int i = 0; i < expected.length; i++) {
			View row = list.getChildAt(i);
			TextView day = row.findViewById(R.id.tvTitleTime);
			if (expected[i][0] == null) {
				assertEquals(View.GONE, day.getVisibility());
			} else {
				assertEquals(expected[i][0], day.getText().toString());
			}
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tvPhone)).getText().toString());
			assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
		}
	}


	@Test
	public void findTakesAnOffsetAndAPageOfNewestFirst() throws Exception {
		save();
		CallRecordsProvider provider = new CallRecordsProvider();
		assertEquals(3, provider.getCount());
		// Offset 1 skips the newest record, so a page of one holds P2, the earlier call on the
		// same day.
		List<CallRecord> page = provider.find(1, 1);
		assertEquals(1, page.size());
		assertEquals("P2", page.get(0).getName());
		List<CallRecord> all = provider.find(0, 10);
		assertEquals("P1", all.get(0).getName());
		assertEquals("P0", all.get(2).getName());
		assertTrue(all.get(0).getId() > 0);
		// Offset 3 equals the count, so nothing is left to return.
		assertTrue(provider.find(3, 10).isEmpty());
		provider.close();
	}
}
