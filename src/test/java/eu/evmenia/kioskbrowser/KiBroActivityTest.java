/*
 * Tests KiBroActivity under Robolectric. Covered are its start from the URL preference, page
 * dialogs, the cache timer, password-guarded settings, the return from settings, key and broadcast
 * handling, autohide, and the calls that Cordova plugins make on their host. Tests write
 * preferences before building the activity because the activity reads them while it starts. The
 * CordovaWebView is located as the first child of the webContent container.
 */
package eu.evmenia.kioskbrowser;

import static eu.evmenia.kioskbrowser.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.evmenia.kioskbrowser.settings.SettingActivity;
import eu.evmenia.kioskbrowser.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkViewBridge;

@RunWith(RobolectricTestRunner.class)
public class KiBroActivityTest {

	private KiBroActivity start(String url) {
		// commit writes synchronously, so the activity built next reads this URL during create.
		prefs().edit().putString("ipPref", url).commit();
		return Robolectric.buildActivity(KiBroActivity.class).setup().get();
	}

	private static CordovaWebView webView(KiBroActivity activity) {
		// Relies on the web view being child 0 of webContent; any view inserted before it would
		// break this cast.
		return (CordovaWebView) ((ViewGroup) activity.findViewById(R.id.webContent)).getChildAt(0);
	}

	private static String userAgent(CordovaWebView webView) throws Exception {
		// getBridge is not public, so reflection reaches the settings on which the activity set
		// its user agent.
		Method bridge = XWalkView.class.getDeclaredMethod("getBridge");
		bridge.setAccessible(true);
		return ((XWalkViewBridge) bridge.invoke(webView)).getSettings().getUserAgentString();
	}

	@Test
	public void startClearsCachesRewritesUserAgentAndLoadsUrlWithScheme() throws Exception {
		// The activity rewrites this default agent. The expected result below is compared as a
		// whole string.
		ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 SMART");
		File cached = new File(app().getFilesDir(), "cached");
		assertTrue(cached.createNewFile());
		KiBroActivity activity = start("kiosk.example");
		assertFalse(cached.exists());
		CordovaWebView webView = webView(activity);
		assertEquals("http://kiosk.example", webView.getUrl());
		assertEquals("Mozilla/5.0 TZ_A9 ikonwebapp CordovaSuite(version:4), AndroidSDK(version:17)", userAgent(webView));
		assertEquals(View.VISIBLE, webView.getVisibility());
		// With a URL present, both the progress bar and the settings button are gone.
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
	}

	@Test
	public void startWithoutUrlShowsSettingsButtonAndWarning() {
		// An empty URL loads nothing. Instead it shows the settings button and a warning toast.
		KiBroActivity activity = start("");
		assertNull(webView(activity).getUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
		assertEquals(activity.getString(R.string.warning_no_ip), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Records which of the two answers the activity passed back to the page.
	 */
	private static class PageResult implements XWalkJavascriptResult {
		String answer;

		@Override public void confirm() { answer = "confirm"; }
		@Override public void cancel() { answer = "cancel"; }
	}

	@Test
	public void pageDialogAnswersReachThePage() {
		CordovaWebView webView = webView(start("kiosk.example"));
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			PageResult result = new PageResult();
			// true means the activity took over the confirm with its own dialog instead of the
			// default one.
			assertTrue(webView.getWebChromeClient().onJavascriptModalDialog(webView, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM, "http://kiosk.example", "Sure?", "", result));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Sure?", shadowOf(dialog).getMessage());
			// a dialog without the activity's window token is refused on a device
			assertNotNull(dialog.getWindow().getAttributes().token);
			// The button listener is posted to the main looper, so the test idles before reading
			// the answer. Both buttons are tried in turn.
			dialog.getButton(button).performClick();
			idle();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "confirm" : "cancel", result.answer);
		}
	}

	@Test
	public void scheduledCacheControlTimerClearsCachesAndReloads() throws Exception {
		// Mode 2 with interval 1 arms the activity's cache timer as a message with what 0 on its
		// handler. That message may appear late, so the loop below polls up to 30 × 100 ms.
		prefs().edit().putString("ipPref", "kiosk.example").putString("autocachePref", "2").putString("intervalPref", "1").commit();
		ActivityController<KiBroActivity> controller = Robolectric.buildActivity(KiBroActivity.class).create();
		File cached = new File(app().getFilesDir(), "cached");
		assertTrue(cached.createNewFile());
		for (int i = 0; i < 30 && !controller.get().handler.hasMessages(0); i++) {
			Thread.sleep(100);
		}
		// Running the queued timer message deletes the file.
		idle();
		assertFalse(cached.exists());
		// The controller only went through create, so destroy is called explicitly to end it.
		controller.destroy();
	}

	@Test
	public void settingsButtonAsksThePasswordAndMenuShowsAbout() {
		KiBroActivity activity = start("");
		// With no passPref set, the button opens SettingActivity without any dialog.
		activity.findViewById(R.id.button).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		prefs().edit().putString("passPref", "secret").commit();
		// "wrong" only shows the error toast, while "secret" opens settings. As a result exactly
		// one settings launch is queued, and the assertNull below checks there is no second one.
		for (String password : new String[] { "wrong", "secret" }) {
			activity.findViewById(R.id.button).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals(activity.getString(R.string.settings_pwd_error), ShadowToast.getTextOfLatestToast());
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// The menu item with id 2 opens the About dialog.
		shadowOf(activity).clickMenuItem(2);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 1.0 rev. 01\n"));
	}

	@Test
	public void returnFromSettingsReloadsWhenAskedAndClearsTheFlag() {
		KiBroActivity activity = start("kiosk.example");
		webView(activity).load("about:blank", null);
		prefs().edit().putBoolean("reloadPref", true).commit();
		// Request code 1 with reloadPref true reloads the default URL and sets the flag back to
		// false.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals("http://kiosk.example", webView(activity).getUrl());
		assertFalse(prefs().getBoolean("reloadPref", true));

		prefs().edit().putBoolean("cachePref", true).commit();
		// With cachePref set, the return restarts the app: it arms an alarm for KiBroActivity and
		// then calls System.exit, which expectExit catches.
		expectExit(() -> shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null));
		assertEquals(KiBroActivity.class.getName(), nextAlarmIntent().getComponent().getClassName());
	}

	@Test
	public void backKeyGoesHomeAndTerminateBroadcastFinishes() {
		KiBroActivity activity = start("kiosk.example");
		// Back opens the home screen instead of finishing the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
		// Only the terminate broadcast finishes it; idle delivers the broadcast.
		app().sendBroadcast(new Intent(Utils.TERMINATE_FROM_APPGUARD));
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void autohideFinishesAfterTheSetTimeOnlyWhileResumed() throws Exception {
		ActivityController<KiBroActivity> controller = Robolectric.buildActivity(KiBroActivity.class).setup();
		KiBroActivity activity = controller.get();
		// hidePref is read on resume, and time spent paused must not count. So after a pause, 1.5
		// s of real wait still leaves the activity open.
		prefs().edit().putString("hidePref", "1").commit();
		controller.pause().resume().pause();
		Thread.sleep(1500);
		assertFalse(activity.isFinishing());
		controller.resume();
		// After the resume the 1 s timer runs on real time, so the loop polls for up to 3 s.
		for (int i = 0; i < 30 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
	}

	/**
	 * Records what the host forwards to it. The class is public and static so Cordova can create
	 * it by class name when restoring state.
	 */
	public static class Plugin extends CordovaPlugin {
		int requestCode;
		Intent received;

		@Override public void onActivityResult(int requestCode, int resultCode, Intent intent) { this.requestCode = requestCode; received = intent; }
		@Override public void onNewIntent(Intent intent) { received = intent; }
	}

	@Test
	public void cordovaHostCallsReachPluginsPageAndThreadPool() throws Exception {
		KiBroActivity activity = start("kiosk.example");
		Plugin plugin = new Plugin();
		Intent pick = new Intent(Intent.ACTION_PICK);
		// The host remembers this plugin as the receiver for request 7 and forwards the result to
		// it.
		activity.startActivityForResult(plugin, pick, 7);
		Intent picked = new Intent().setData(Uri.parse("content://contacts/1"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals(7, plugin.requestCode);
		assertSame(picked, plugin.received);

		Bundle saved = new Bundle();
		// callbackClass in the saved state names the plugin that receives the result after the
		// activity is recreated.
		saved.putString("callbackClass", Plugin.class.getName());
		KiBroActivity restored = Robolectric.buildActivity(KiBroActivity.class).setup(saved).get();
		Plugin restoredPlugin = (Plugin) webView(restored).pluginManager.getPlugin(Plugin.class.getName());
		shadowOf(restored).callOnActivityResult(9, Activity.RESULT_OK, picked);
		assertEquals(9, restoredPlugin.requestCode);
		Intent nfc = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		// A new intent goes to the plugins and does not replace the activity's own intent.
		restored.onNewIntent(nfc);
		assertSame(nfc, restoredPlugin.received);
		assertNotSame(nfc, restored.getIntent());

		Uri[] page = new Uri[1];
		// The page's file chooser is started with request code 5173, and the picked data reaches
		// the page's callback.
		webView(restored).getWebChromeClient().openFileChooser(webView(restored), value -> page[0] = value, "image/*", "");
		IntentForResult chooser = shadowOf(restored).getNextStartedActivityForResult();
		assertEquals(5173, chooser.requestCode);
		shadowOf(restored).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
		assertEquals(picked.getData(), page[0]);

		// The host's thread pool runs submitted tasks, and the "exit" message finishes the
		// activity.
		assertEquals("done", restored.getThreadPool().submit(() -> "done").get());
		restored.onMessage("exit", null);
		assertTrue(restored.isFinishing());
	}
}
