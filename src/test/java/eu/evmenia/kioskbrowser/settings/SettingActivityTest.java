/*
 * Robolectric tests that drive SettingActivity's preference screen as a user would: setUp builds a
 * fresh activity, find looks a preference up by key, and click taps it through the root screen.
 * Each test then checks dialogs, toasts, summaries, stored values, cookies, alarms, started
 * intents or whether the activity finishes. Tests about the return to the kiosk first build
 * MainActivity with mainActivityElsewhere, which leaves it paused. They then act in
 * SettingActivity and only afterwards resume MainActivity, to see what it loads or deletes.
 */
package eu.evmenia.kioskbrowser.settings;

import static eu.evmenia.kioskbrowser.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import eu.evmenia.kioskbrowser.MainActivity;
import eu.evmenia.kioskbrowser.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private SettingActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the preferences are
		// inflated and visible before a test begins.
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private Preference find(String key) {
		// findPreference also searches nested screens and categories, and returns null for an
		// unknown key; the key check in the first test relies on that null.
		return activity.findPreference(key);
	}

	private void click(String key) {
		// Clicking through the root PreferenceScreen acts as a tap in the list would, so a nested
		// PreferenceScreen opens its dialog; idle() is called before any caller reads the result.
		find(key).performClick(activity.getPreferenceScreen());
		idle();
	}

	/** MainActivity showing the default URL, with a cached file and another page loaded since. */
	private static ActivityController<MainActivity> mainActivityElsewhere(File cached) throws Exception {
		// The URL is written before MainActivity is built, so it starts on that URL; commit writes
		// it before returning.
		supportedDevice().putString("ipPref", "http://kiosk.example").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A different page is loaded so that a later check for the ipPref URL can tell a reload on
		// return from a page that merely stayed.
		MainActivity.getWebView().loadUrl("http://kiosk.example/elsewhere");
		assertTrue(cached.createNewFile());
		main.pause();
		return main;
	}

	@Test
	public void everyKeyIsOnTheScreenInItsGroupAndNestedScreensCloseWithUp() throws Exception {
		// Every public field of SettingKeys must be a static String, since field.get(null) fails
		// otherwise, and must name a preference on the screen; only DEVICE_SUPPORTED is exempt.
		// The key is the failure message, so a new key without a preference fails by name.
		for (Field field : SettingKeys.class.getFields()) {
			String key = (String) field.get(null);
			assertTrue(key, key.equals(SettingKeys.DEVICE_SUPPORTED) || find(key) != null);
		}
		// Each row lists a parent key first and its direct children after it;
		// memoryControlPreferenceCategory appears twice because it is both a child of
		// memoryPreferenceScreen and the parent of autocachePref and intervalPref.
		String[][] groups = {
				{ "webPreferenceScreen", "ipPref", "insecureSSLPref", "zoomPref", "javascriptCheckboxPreference", "cookiesCheckboxPreference", "reloadOnStartCheckboxPreference" },
				{ "advancedPreferenceScreen", "fullscreenPref", "wakelockPref", "hardwareAccelerationCheckboxPreference", "backKeyListPreference", "hidePref" },
				{ "appAutostartPreferenceScreen", "autostartPref", "delayPref" },
				{ "memoryPreferenceScreen", "memoryControlPreferenceCategory" },
				{ "memoryControlPreferenceCategory", "autocachePref", "intervalPref" },
				{ "informationPreferenceScreen", "appInfoPreferenceCategory", "contactSupportPreferenceCategory" },
				{ "appInfoPreferenceCategory", "appVersionPreference", "copyrightPreference", "privacyPolicyPreference" },
				{ "contactSupportPreferenceCategory", "homepageSupportPreference", "emailSupportPreference", "telephoneSupportPreference" } };
		for (String[] group : groups) {
			for (int i = 1; i < group.length; i++) {
				assertEquals(group[i], group[0], find(group[i]).getParent().getKey());
			}
		}

		click("advancedPreferenceScreen");
		Dialog screen = ((PreferenceScreen) find("advancedPreferenceScreen")).getDialog();
		assertTrue(screen.isShowing());
		// The nested screen's dialog must show an up arrow; a click on the view two parents above
		// the home icon, as a tap on that arrow would give, must then dismiss the dialog.
		assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		((View) screen.findViewById(android.R.id.home).getParent().getParent()).performClick();
		assertFalse(screen.isShowing());
	}

	@Test
	public void defaultUrlSummaryFollowsTheUrlAndMainActivityLoadsTheNewOneOnReturn() throws Exception {
		ActivityController<MainActivity> main = mainActivityElsewhere(new File(activity.getCacheDir(), "page.html"));
		// Rebuilt because the screen from setUp was created before mainActivityElsewhere wrote
		// ipPref; this one starts with that URL already stored.
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("Current URL: http://kiosk.example", find("ipPref").getSummary());
		((EditTextPreference) find("ipPref")).setText("new.example");
		assertEquals("Current URL: new.example", find("ipPref").getSummary());
		main.resume();
		assertEquals("http://new.example", loaded());
	}

	/**
	 * Fills the current, new and repeated fields of the dialog that passPref opens, confirms it
	 * and compares the toast with the given string resource; the dialog is taken as the latest
	 * AlertDialog, so it must be the one passPref opened.
	 */
	private void changePassword(String current, String newPassword, String repeat, int message) {
		click("passPref");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.changePasswordCurrentEditText)).setText(current);
		((EditText) dialog.findViewById(R.id.changePasswordNewEditText)).setText(newPassword);
		((EditText) dialog.findViewById(R.id.changePasswordRepeatEditText)).setText(repeat);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePasswordNeedsTheCurrentPasswordAndAMatchingRepeat() {
		prefs().edit().putString("passPref", "old").commit();
		changePassword("wrong", "new", "new", R.string.changePasswordCurrentFail);
		changePassword("old", "new", "other", R.string.changePasswordNewFail);
		assertEquals("old", prefs().getString("passPref", null));
		changePassword("old", "new", "new", R.string.changePasswordSuccess);
		assertEquals("new", prefs().getString("passPref", null));
	}

	@Test
	public void deleteCacheClosesSettingsAndMainActivityDeletesCacheAndLoadsDefaultOnReturn() throws Exception {
		File cached = new File(activity.getCacheDir(), "page.html");
		ActivityController<MainActivity> main = mainActivityElsewhere(cached);
		click("cachePref");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.deleteCacheDialogTitle), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		// The cache file and the URL are checked only after MainActivity resumes: the file must be
		// gone and the page back on the ipPref URL instead of the page loaded since.
		main.resume();
		assertFalse(cached.exists());
		assertEquals("http://kiosk.example", loaded());
	}

	@Test
	public void cookiesSwitchClearsCookiesAndMemoryControlEnablesIntervalAndReArmsAlarm() {
		CookieManager.getInstance().setCookie("http://kiosk.example", "session=1");
		((CheckBoxPreference) find("cookiesCheckboxPreference")).setChecked(false);
		// setChecked alone, with no click and no idle call, is enough for the platform's stored
		// cookies to be gone.
		assertNull(CookieManager.getInstance().getCookie("http://kiosk.example"));

		ListPreference memoryControl = (ListPreference) find("autocachePref");
		assertFalse(find("intervalPref").isEnabled());
		memoryControl.setValue("2");
		assertTrue(find("intervalPref").isEnabled());
		// Value 2 arms an alarm about five minutes ahead (5 × 60 × 1000 = 300000 ms), with 1000 ms
		// of tolerance for the time the calls take.
		assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
		memoryControl.setValue("3");
		assertFalse(find("intervalPref").isEnabled());
		assertEquals(System.currentTimeMillis() + 10000, alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
		memoryControl.setValue("1");
		// No alarm is pending at all after value 1, so neither of the alarms armed above remains.
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void informationShowsVersionOpensLinksInABrowserAndBackCloses() {
		assertEquals("1.0 - 1001", find("appVersionPreference").getSummary());
		String[][] links = { { "privacyPolicyPreference", "https://www.evmenia.eu/privacy-policy" }, { "homepageSupportPreference", "https://www.evmenia.eu/" } };
		for (String[] link : links) {
			// Each link needs a fresh activity because opening a link finishes it; setUp is called
			// directly to rebuild it.
			setUp();
			click(link[0]);
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(link[1], browser.getDataString());
			assertTrue(activity.isFinishing());
		}
		setUp();
		click("backPreference");
		assertTrue(activity.isFinishing());
	}
}
