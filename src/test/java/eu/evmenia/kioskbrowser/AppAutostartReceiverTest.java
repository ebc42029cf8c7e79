/*
 * Checks the boot receiver under Robolectric. The autostart and delay preferences decide whether
 * and when MainActivity starts.
 */
package eu.evmenia.kioskbrowser;

import static eu.evmenia.kioskbrowser.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppAutostartReceiverTest {

	@Before
	public void setUp() {
		// Makes alarms fire by themselves once the shadow clock passes their trigger time, so
		// idling the looper starts the scheduled activity.
		ShadowAlarmManager.setAutoSchedule(true);
	}

	/**
	 * Sends the boot broadcast, then advances the clock by the given seconds. Returns the activity
	 * started meanwhile, or null.
	 */
	private static Intent bootAndWait(int seconds) {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void bootStartsMainActivityAfterTheDelayWhenSwitchedOn() {
		prefs().edit().putBoolean("autostartPref", true).putString("delayPref", "5").commit();
		// With a 5 s delay nothing has started at 4 s. Two more seconds reach 6 s, past the alarm
		// at 5 s.
		assertNull(bootAndWait(4));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bootStartsNothingWhenSwitchedOff() {
		// autostartPref is never written, so it reads false even though a delay is present.
		prefs().edit().putString("delayPref", "5").commit();
		assertNull(bootAndWait(10));
		// Besides nothing starting, no alarm was armed at all.
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
