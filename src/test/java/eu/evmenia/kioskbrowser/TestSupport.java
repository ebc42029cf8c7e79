/*
 * Static helpers shared by the Robolectric tests. They provide the application and its default
 * preferences, drive the main looper, read the web view's last load and the next alarm, fake free
 * memory and file size, and catch the app's System.exit. All of them act on Robolectric's shadows
 * of the single test application.
 */
package eu.evmenia.kioskbrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.Permission;

import eu.evmenia.kioskbrowser.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Shared helpers of the tests. */
public final class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Passes the device check, as a device unlocked by its code does. */
	public static SharedPreferences.Editor supportedDevice() {
		// Returns an open editor so the caller can add more values before committing.
		return prefs().edit().putBoolean("deviceSupported", true);
	}

	public static void idle() {
		// Runs every task already queued on the main looper, such as dialog listeners and
		// broadcast receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The URL that MainActivity's web view loaded last. */
	public static String loaded() {
		// Reads MainActivity's static web view, so an activity must have been created first.
		return shadowOf(MainActivity.getWebView()).getLastLoadedUrl();
	}

	public static void setAvailableMemoryMB(long megabytes) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Converts MB to bytes: 512 gives 536 870 912.
		memory.availMem = megabytes * 1024 * 1024;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	/** Sets a file's length without writing its bytes. */
	public static void setSizeMB(File file, long megabytes) throws IOException {
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			// 21 MB gives a length of 22 020 096 bytes, which is what length-based size checks
			// see.
			sparse.setLength(megabytes * 1024 * 1024);
		}
	}

	public static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The intent that the next scheduled alarm starts. */
	public static Intent nextAlarmIntent() {
		// Throws NullPointerException when no alarm is scheduled.
		return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
	}

	/** Runs code that ends in System.exit(0) (the app's restart) and keeps the test JVM alive. */
	@SuppressWarnings("removal")
	public static void expectExit(Runnable code) {
		// Allowing every other permission keeps installing the manager and the code's own work
		// possible; only exit is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			code.run();
			// Reached only when the code returned without calling exit.
			fail("the app did not exit");
		} catch (SecurityException expected) {
		} finally {
			// The manager is removed in finally, so later tests run without it.
			System.setSecurityManager(null);
		}
	}
}
