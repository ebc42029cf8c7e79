/*
 * Tests MemoryControlAlarm, which is armed according to the autocachePref mode and the
 * intervalPref minutes. Mode 1 arms nothing. Mode 2 clears the cache on a fixed interval. Mode 3
 * checks every 10 s and acts only when memory is low. Each test starts MainActivity on a page
 * other than the default, with 512 MB free and a cache file to watch.
 */
package eu.evmenia.kioskbrowser;

import static eu.evmenia.kioskbrowser.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MemoryControlAlarmTest {

	private ActivityController<MainActivity> controller;
	private File cached;

	@Before
	public void setUp() throws Exception {
		setAvailableMemoryMB(512);
		supportedDevice().putString("ipPref", "http://kiosk.example").commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity.getWebView().loadUrl("http://kiosk.example/elsewhere");
		cached = new File(app().getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
	}

	private static void setMode(String mode, String interval) {
		prefs().edit().putString("autocachePref", mode).putString("intervalPref", interval).commit();
		// setup rereads both preferences each time it is called. Rearming replaces the earlier
		// alarm, so only one alarm stays scheduled.
		MemoryControlAlarm.setup(app());
	}

	private static void assertAlarmIn(long millis) {
		// The 1000 ms tolerance covers time passing between arming the alarm and checking it.
		assertEquals(System.currentTimeMillis() + millis, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
		assertEquals(MemoryControlAlarm.class.getName(), nextAlarmIntent().getComponent().getClassName());
	}

	private static void alarm() {
		app().sendBroadcast(new Intent(app(), MemoryControlAlarm.class));
		idle();
	}

	@Test
	public void setupArmsTheAlarmByMode() {
		setMode("1", "");
		assertNull(alarms().peekNextScheduledAlarm());
		setMode("2", "");
		// An empty interval falls back to 5 minutes, and "2" gives 120 000 ms.
		assertAlarmIn(5 * 60 * 1000);
		setMode("2", "2");
		assertAlarmIn(2 * 60 * 1000);
		assertEquals(1, alarms().getScheduledAlarms().size());
		setMode("3", "2");
		assertAlarmIn(10000);
	}

	@Test
	public void scheduledAlarmDeletesCacheAndLoadsDefaultUrlInFrontOrOnNextResume() {
		// The alarm deletes the cache, loads the default URL in the foreground and rearms itself.
		setMode("2", "1");
		alarm();
		assertFalse(cached.exists());
		assertEquals("http://kiosk.example", loaded());
		assertAlarmIn(60 * 1000);

		// In the background the alarm deletes nothing from view: the page stays until resume loads
		// the default URL.
		controller.pause();
		MainActivity.getWebView().loadUrl("http://kiosk.example/elsewhere");
		alarm();
		assertEquals("http://kiosk.example/elsewhere", loaded());
		controller.resume();
		assertEquals("http://kiosk.example", loaded());
	}

	@Test
	public void automaticAlarmActsOnlyWhenLowOnMemoryAndRestartsInFront() throws Exception {
		setMode("3", "");
		alarm();
		// An empty cache file with 512 MB free does not count as low memory, so nothing is
		// deleted.
		assertTrue(cached.exists());

		// A 21 MB cache file triggers the automatic mode.
		setSizeMB(cached, 21);
		controller.pause();
		alarm();
		assertFalse(cached.exists());
		controller.resume();
		assertEquals("http://kiosk.example", loaded());

		setSizeMB(cached, 21);
		// In the foreground the automatic mode instead restarts the app through an alarm and
		// System.exit.
		expectExit(MemoryControlAlarmTest::alarm);
		assertFalse(cached.exists());
		assertEquals(MainActivity.class.getName(), nextAlarmIntent().getComponent().getClassName());
	}
}
