/*
 * Robolectric tests of StringUtil that set the device's time of day by replacing the default time
 * zone, which is restored after each test.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.raldedex.nightcat.util.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The feed's time left: posts last until the next 05:00. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Puts the device's clock at the given minute of the day. */
	private static void deviceTimeAt(int minuteOfDay) {
		// Sets the zone offset to the target minute minus the current UTC minute of the day. For
		// example, at 10:00 UTC (minute 600), a target of 22:30 (minute 1350) gives an offset of
		// 750 minutes.
		int utcMinute = (int) ((System.currentTimeMillis() / 60000) % 1440);
		TimeZone.setDefault(new SimpleTimeZone((minuteOfDay - utcMinute) * 60000, "device"));
	}

	@Test
	public void aPictureWithNoProviderHasNoPath() {
		assertNull(StringUtil.getRealPathFromURI(Uri.parse("file:///sdcard/NightCat/a.jpg"), RuntimeEnvironment.getApplication()));
	}

	@Test
	public void timeLeftCountsToTheNextFiveOClock() {
		deviceTimeAt(22 * 60 + 30);
		// From 22:30 it is 6.5 hours to 05:00, shown as 7; from 01:30 it is 3.5 hours, shown as 4.
		assertEquals("只存留7小时", StringUtil.calculate_end_time());
		deviceTimeAt(60 + 30);
		assertEquals("只存留4小时", StringUtil.calculate_end_time());
	}
}
