package com.velratro.driveto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velratro.driveto.entity.CallRecord;
import com.velratro.driveto.entity.RegisterReturn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Common's checks and conversions, and JSONUtils and Tools on the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	@Test
	public void mobileNumbersAreElevenDigitsWithAKnownPrefix() {
		// Prefixes 13, 14, 15 and 18 with 11 digits pass. Prefix 17, 10 or 12 digits, a letter and
		// the empty string fail.
		for (String ok : new String[] { "13800138000", "14512345678", "15912345678", "18612345678" }) {
			assertTrue(ok, Common.isMobileNum(ok));
		}
		for (String bad : new String[] { "", "17012345678", "1380013800", "138001380001", "1380013800a" }) {
			assertFalse(bad, Common.isMobileNum(bad));
		}
	}

	@Test
	public void addressesConvertBothWays() {
		assertEquals("192.168.1.200", Common.ipInt2String(Common.ipString2Int("192.168.1.200")));
		assertEquals(0x7f000001, Common.ipString2Int("127.0.0.1"));
		// Both dash and colon separators and either letter case are read. Output is always
		// lowercase with dashes.
		assertEquals(0x001A2B3C4D5EL, Common.macString2Long("00-1A-2B-3C-4D-5E"));
		assertEquals(0x001A2B3C4D5EL, Common.macString2Long("00:1a:2b:3c:4d:5e"));
		assertEquals("00-1a-2b-3c-4d-5e", Common.macLong2String(0x001A2B3C4D5EL));
	}

	@Test
	public void distanceIsInWholeMetresEitherWay() {
		// Arguments are longitude then latitude. A 0.001-degree step of latitude is about 111 m,
		// so 110 to 112 is accepted. The result is the same either way, and 0 for the same point.
		int d = Common.distanceByLngLat(121.4737, 31.2304, 121.4737, 31.2314);
		assertTrue(String.valueOf(d), d >= 110 && d <= 112);
		assertEquals(d, Common.distanceByLngLat(121.4737, 31.2314, 121.4737, 31.2304));
		assertEquals(0, Common.distanceByLngLat(121.4737, 31.2304, 121.4737, 31.2304));
	}

	@Test
	public void registrationAnswersFillTheBean() throws Exception {
		// An OperType given as the string "2" is read as int 2. The unknown key Extra is ignored.
		RegisterReturn ret = JSONUtils.jsonToBean(
				new JSONObject("{\"Return\":1,\"OperType\":\"2\",\"PhoneNo\":\"13800138000\",\"Extra\":5}"),
				RegisterReturn.class);
		assertEquals(1, ret.getReturn());
		assertEquals(2, ret.getOperType());
		assertEquals("13800138000", ret.getPhoneNo());
		// A null object gives a bean with Return 0, not null.
		assertEquals(0, JSONUtils.jsonToBean(null, RegisterReturn.class).getReturn());
		assertEquals("{\"PhoneNo\":\"1\"}", Tools.mapToJson(java.util.Collections.singletonMap("PhoneNo", "1")).toString());
	}

	@Test
	public void longFieldsAndDateOnlyStringsAreRead() {
		// A long field given as a string is still read.
		assertEquals(1371000000000L, JSONUtils.jsonToBean(new org.json.JSONObject(
				java.util.Collections.singletonMap("time", "1371000000000")), CallRecord.class).getTime());
		// The default zone is changed so the parsed date must be midnight in the default zone. It
		// is restored in finally so other tests keep their zone. Month 4 is May, since
		// GregorianCalendar counts months from 0.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals(new GregorianCalendar(2013, 4, 6).getTime(), Tools.genDate("2013-05-06"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
