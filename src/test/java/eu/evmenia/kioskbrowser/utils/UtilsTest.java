/*
 * Robolectric tests of the static helpers in Utils: panel detection, the kernel builder read from
 * /proc/version, the first line of a shell command, the low-memory rule, cache deletion and
 * restart. Several tests first change what a helper reads, either the static Build.DISPLAY field
 * or files under the app's cache directory, and then call it.
 */
package eu.evmenia.kioskbrowser.utils;

import static eu.evmenia.kioskbrowser.TestSupport.*;
import static org.junit.Assert.*;

import android.os.Build;

import eu.evmenia.kioskbrowser.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void noPanelIsDetectedOnADeviceThatIsNoneEvenWithAPanelsDisplayPrefix() {
		assertFalse(Utils.isSupportedPanel());
		for (String display : new String[] { "A0-R2", "A0-R3", "A0-R4", "CTP-R4", "K0-R4", "M0-R2", "M0-R4", "S0-R2", "S0-R4" }) {
			ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display + ".20240101");
			assertFalse(display, Utils.isSupportedPanel());
		}
	}

	@Test
	public void kernelVersionGivesTheBuilderOfProcVersion() throws Exception {
		// Reads the host's own /proc/version, so the test needs a host that has that file.
		String procVersion = Files.readAllLines(Paths.get("/proc/version")).get(0);
		String builder = Utils.getFormattedKernelVersion();
		// For a line such as Linux version 6.1 (builder@host) (gcc ...), a non-empty result
		// starting with builder passes.
		assertTrue(builder, procVersion.contains(" (" + builder) && !builder.isEmpty());
	}

	@Test
	public void shellCommandGivesItsFirstLineOrNullWhenItCannotRun() {
		assertEquals("first", Utils.executeShellCommandStringResult("printf first\\nsecond"));
		assertNull(Utils.executeShellCommandStringResult("no-such-command-here"));
	}

	@Test
	public void lowOnMemoryWhenFreeMemoryIsLowOrCacheIsOver20MBOr4000Files() throws Exception {
		setAvailableMemoryMB(40);
		File cache = app().getCacheDir();
		File big = new File(cache, "big");
		setSizeMB(big, 20);
		assertFalse(Utils.isLowOnMemory(app()));
		// Free memory of 40 MB is not low while 39 MB is, and a 20 MB cache file is not too big
		// while 21 MB is; memory is raised to 512 MB so that only the file size decides.
		setAvailableMemoryMB(39);
		assertTrue(Utils.isLowOnMemory(app()));
		setAvailableMemoryMB(512);
		setSizeMB(big, 21);
		assertTrue(Utils.isLowOnMemory(app()));
		assertTrue(big.delete());

		File many = new File(cache, "many");
		assertTrue(many.mkdir());
		for (int i = 0; i < 4010; i++) {
			assertTrue(new File(many, "f" + i).createNewFile());
			// At i == 3990, 3991 files exist and the cache is not yet low; after all 4010 it is,
			// so the limit lies between.
			if (i == 3990) {
				assertFalse(Utils.isLowOnMemory(app()));
			}
		}
		assertTrue(Utils.isLowOnMemory(app()));
	}

	@Test
	public void deleteCacheEmptiesAppDataButKeepsSharedPreferences() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		prefs().edit().putString("ipPref", "http://kiosk.example").commit();
		File[] files = { new File(app().getCacheDir(), "page.html"), new File(app().getFilesDir(), "data.txt"),
				new File(app().getExternalCacheDir(), "external.tmp") };
		for (File file : files) {
			assertTrue(file.createNewFile());
		}
		Utils.deleteCache(app());
		for (File file : files) {
			assertFalse(file.getPath(), file.exists());
		}
		// The cache directory itself survives, and so does the shared_prefs directory beside it in
		// the app's data directory.
		assertTrue(app().getCacheDir().isDirectory());
		assertEquals("http://kiosk.example", prefs().getString("ipPref", null));
		assertTrue(new File(app().getCacheDir().getParentFile(), "shared_prefs").list().length > 0);
	}

	@Test
	public void restartAppSchedulesMainActivityAndExits() {
		expectExit(() -> Utils.restartApp(app()));
		assertEquals(MainActivity.class.getName(), nextAlarmIntent().getComponent().getClassName());
	}
}
