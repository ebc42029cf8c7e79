/*
 * Tests MainActivity under Robolectric. Covered are the device check on first start, preferences
 * applied to the WebView, where the URL comes from, what a return reloads, the password guarding
 * settings, the menu, the back key, autohide, the terminate broadcast, page permission requests
 * and the web view client. Most tests pass the device check through supportedDevice before
 * building the activity. The static last URL is cleared before each test so it cannot carry over
 * from one test to the next.
 */
package eu.evmenia.kioskbrowser;

import static eu.evmenia.kioskbrowser.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import eu.evmenia.kioskbrowser.settings.SettingActivity;
import eu.evmenia.kioskbrowser.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		CustomWebViewClient.setLastURL(null);
	}

	private MainActivity start(Intent intent) {
		// setup runs create, start and resume, so the URL has been loaded by the time it returns.
		// The controller is kept for later pause and resume.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	private MainActivity start(String url) {
		supportedDevice().putString("ipPref", url).commit();
		return start(new Intent(Intent.ACTION_MAIN));
	}

	private void pauseAndResume() {
		// A pause followed by a resume stands for the user leaving and coming back, which is when
		// the activity decides what to reload.
		controller.pause().resume();
	}

	private static void clickOk(AlertDialog dialog, int editTextId, String text) {
		((EditText) dialog.findViewById(editTextId)).setText(text);
		// Idling afterwards lets the posted OK listener run before the caller asserts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void deviceCheckClosesOnWrongCodeAndUnlocksAndRestartsOnRightCode() {
		// Without deviceSupported, the start shows a non-cancelable dialog and loads no page.
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device not supported", shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(loaded());
		// A wrong code closes the app and leaves the flag false.
		clickOk(dialog, R.id.deviceNotSupportedPasswordEditText, "1234");
		assertTrue(activity.isFinishing());
		assertFalse(prefs().getBoolean("deviceSupported", false));

		start(new Intent(Intent.ACTION_MAIN));
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		// The unlock code stores deviceSupported and restarts the app through an alarm and
		// System.exit.
		expectExit(() -> clickOk(unlock, R.id.deviceNotSupportedPasswordEditText, Utils.DEVICE_NOT_SUPPORTED_UNLOCK_PASSWORD));
		assertTrue(prefs().getBoolean("deviceSupported", false));
		assertEquals(MainActivity.class.getName(), nextAlarmIntent().getComponent().getClassName());
	}

	@Test
	public void startAppliesPreferencesAndLoadsDefaultUrlWithScheme() {
		// Zoom is on while JavaScript, cookies and hardware acceleration are off. Expected results
		// are zoom support, no JavaScript, a software layer and refused cookies.
		supportedDevice().putBoolean("zoomPref", true).putBoolean("javascriptCheckboxPreference", false)
				.putBoolean("cookiesCheckboxPreference", false).putBoolean("hardwareAccelerationCheckboxPreference", false).commit();
		MainActivity activity = start("kiosk.example/app");
		int flags = activity.getWindow().getAttributes().flags;
		// fullscreenPref is absent here, so the window is fullscreen and keeps the screen on by
		// default.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		WebView webView = MainActivity.getWebView();
		assertTrue(webView.getSettings().supportZoom());
		assertFalse(webView.getSettings().getJavaScriptEnabled());
		assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
		assertFalse(CookieManager.getInstance().acceptCookie());
		assertEquals("http://kiosk.example/app", loaded());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.settingsButton).getVisibility());
	}

	@Test
	public void startKeepsAGivenSchemeAndTakesOnlyWebLinksFromTheIntent() {
		supportedDevice().putString("ipPref", "https://kiosk.example").putBoolean("fullscreenPref", false).commit();
		// An ACTION_VIEW link with a scheme other than http or https is ignored, and the default
		// URL loads. fullscreenPref false forces the window out of fullscreen.
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://files.example/a")));
		assertEquals("https://kiosk.example", loaded());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);

		// An https link in the intent replaces the default URL for this start.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/page")));
		assertEquals("https://other.example/page", loaded());
		// the link is taken once: a return follows the default URL change
		MainActivity.defaultURLChanged();
		// After defaultURLChanged, the return loads the default URL rather than the link again.
		pauseAndResume();
		assertEquals("https://kiosk.example", loaded());
	}

	@Test
	public void startWithoutUrlShowsSettingsButtonAndWarning() {
		MainActivity activity = start("");
		assertNull(loaded());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButton).getVisibility());
		assertEquals(View.INVISIBLE, MainActivity.getWebView().getVisibility());
		assertEquals(activity.getString(R.string.noURLWarning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void returnReloadsLastUrlOnlyWithReloadOnStart() {
		start("http://kiosk.example");
		// Without reloadOnStartCheckboxPreference, a return loads the default URL, not the last
		// page.
		CustomWebViewClient.setLastURL("http://kiosk.example/page");
		pauseAndResume();
		assertEquals("http://kiosk.example", loaded());

		prefs().edit().putBoolean("reloadOnStartCheckboxPreference", true).commit();
		// With the preference set, the return loads the last URL the client recorded.
		pauseAndResume();
		assertEquals("http://kiosk.example/page", loaded());
	}

	@Test
	public void returnAfterDefaultUrlChangeDeletesCacheAndLoadsNewDefault() throws Exception {
		start("http://kiosk.example");
		CustomWebViewClient.setLastURL("http://kiosk.example/page");
		File cached = new File(app().getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
		prefs().edit().putString("ipPref", "new.example").commit();
		MainActivity.defaultURLChanged();
		pauseAndResume();
		assertFalse(cached.exists());
		assertTrue(shadowOf(MainActivity.getWebView()).wasClearCacheCalled());
		assertEquals("http://new.example", loaded());
	}

	@Test
	public void settingsOpenAtOnceWithoutPasswordAndBehindTheRightPasswordOtherwise() {
		MainActivity activity = start("");
		// Drops activities started during setup, so the next one read comes from the click.
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.settingsButton).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		prefs().edit().putString("passPref", "secret").commit();
		// Menu item 1 asks for the password once passPref is set.
		shadowOf(activity).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.password), shadowOf(dialog).getTitle());
		// A wrong password shows a toast and starts nothing.
		clickOk(dialog, R.id.passwordEditText, "wrong");
		assertEquals(activity.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Both the stored password and Utils.MASTER_PASSWORD open settings.
		for (String password : new String[] { "secret", Utils.MASTER_PASSWORD }) {
			activity.findViewById(R.id.settingsButton).performClick();
			clickOk(ShadowAlertDialog.getLatestAlertDialog(), R.id.passwordEditText, password);
			assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void menuReloadsLastUrlLoadsDefaultShowsInformationAndRestarts() {
		MainActivity activity = start("kiosk.example");
		CustomWebViewClient.setLastURL("http://kiosk.example/last");
		// Menu item 2 reloads the last URL and item 3 loads the default. Item 5 shows Information,
		// and item 4 clears the WebView cache and restarts through an alarm and System.exit.
		shadowOf(activity).clickMenuItem(2);
		assertEquals("http://kiosk.example/last", loaded());
		shadowOf(activity).clickMenuItem(3);
		assertEquals("http://kiosk.example", loaded());

		shadowOf(activity).clickMenuItem(5);
		AlertDialog information = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Information", shadowOf(information).getTitle());
		assertTrue(shadowOf(information).getMessage().toString().startsWith("Version 1.0 revision 1001\n"));

		expectExit(() -> shadowOf(activity).clickMenuItem(4));
		assertTrue(shadowOf(MainActivity.getWebView()).wasClearCacheCalled());
		assertEquals(MainActivity.class.getName(), nextAlarmIntent().getComponent().getClassName());
	}

	@Test
	public void backKeyNavigatesBackWithThePreferenceAndLeavesWithout() {
		MainActivity activity = start("http://kiosk.example/a");
		// With the default back-key setting, the activity finishes and never steps back in the
		// page history.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(MainActivity.getWebView()).getGoBackInvocations());

		activity = start("http://kiosk.example/a");
		// With the navigate-back value, back steps once through the history and the activity stays
		// open. The recorded last URL becomes the previous entry.
		prefs().edit().putString("backKeyListPreference", activity.getString(R.string.backKeyPreferenceValueNavigateBack)).commit();
		shadowOf(MainActivity.getWebView()).pushEntryToHistory("http://kiosk.example/a");
		shadowOf(MainActivity.getWebView()).pushEntryToHistory("http://kiosk.example/b");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(1, shadowOf(MainActivity.getWebView()).getGoBackInvocations());
		assertEquals("http://kiosk.example/a", CustomWebViewClient.getLastURL());
	}

	@Test
	public void autohideFinishesAfterTheSetTimeWithoutInteraction() throws Exception {
		// hidePref 2 gives a two-second timeout measured on the system clock. After 1 s of clock
		// time the activity is still open; the second clock second lets autohide finish it while
		// the loop polls up to 3 s.
		supportedDevice().putString("hidePref", "2").commit();
		MainActivity activity = start("http://kiosk.example");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Thread.sleep(1500);
		assertFalse(activity.isFinishing());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		for (int i = 0; i < 30 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void terminateBroadcastDeletesCacheAndFinishes() throws Exception {
		MainActivity activity = start("http://kiosk.example");
		File cached = new File(app().getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
		// The terminate broadcast deletes cache files before finishing the activity.
		app().sendBroadcast(new Intent(Utils.TERMINATE_FROM_APPGUARD));
		idle();
		assertFalse(cached.exists());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Records what the client grants or denies, so the test can check the page's outcome.
	 */
	private static class Request extends PermissionRequest {
		final String[] resources;
		String[] granted;
		boolean denied;

		Request(String resource) {
			resources = new String[] { resource };
		}

		@Override public Uri getOrigin() { return Uri.parse("https://kiosk.example"); }
		@Override public String[] getResources() { return resources; }
		@Override public void grant(String[] resources) { granted = resources; }
		@Override public void deny() { denied = true; }
	}

	/** The user's answer to the permission request that the activity made last. */
	private static void answer(MainActivity activity, int result) {
		// Reads the permission names from the latest permission request and answers each one with
		// the same result.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@Test
	public void permissionsAreAskedOnStartAndPageCaptureFollowsTheUsersAnswer() {
		MainActivity activity = start("http://kiosk.example");
		// The start asks for storage, microphone and camera in one request.
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		CustomWebChromeClient chrome = (CustomWebChromeClient) shadowOf(MainActivity.getWebView()).getWebChromeClient();

		// Everything is denied at start, so each later page request must ask again.
		answer(activity, PackageManager.PERMISSION_DENIED);

		Request allowed = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		chrome.onPermissionRequest(allowed);
		// The audio request goes out under REQUEST_PERMISSIONS_AUDIO. Granting it grants the page
		// every resource it asked for.
		assertEquals(MainActivity.REQUEST_PERMISSIONS_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
		answer(activity, PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(allowed.resources, allowed.granted);

		Request refused = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		chrome.onPermissionRequest(refused);
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// A denied camera permission denies the page request and grants nothing.
		answer(activity, PackageManager.PERMISSION_DENIED);
		assertTrue(refused.denied);
		assertNull(refused.granted);

		// Once the app holds CAMERA, the page request is granted without asking.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		Request held = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		chrome.onPermissionRequest(held);
		assertArrayEquals(held.resources, held.granted);
	}

	/**
	 * proceeded stays null until a call, then shows which way the client settled the error.
	 */
	private static class Handler extends SslErrorHandler {
		Boolean proceeded;

		@Override public void proceed() { proceeded = true; }
		@Override public void cancel() { proceeded = false; }
	}

	@Test
	public void pageLoadShowsProgressRemembersUrlAndCancelsSslErrorsUnlessAllowed() {
		MainActivity activity = start("http://kiosk.example");
		WebView webView = MainActivity.getWebView();
		CustomWebViewClient client = (CustomWebViewClient) shadowOf(webView).getWebViewClient();
		View progressBar = activity.findViewById(R.id.progressBar);
		client.onPageStarted(webView, "http://kiosk.example/next", null);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		client.onPageFinished(webView, "http://kiosk.example/next");
		assertEquals(View.INVISIBLE, progressBar.getVisibility());
		assertEquals("http://kiosk.example/next", CustomWebViewClient.getLastURL());

		Handler handler = new Handler();
		// The client never reads the error, so null is enough. Without insecureSSLPref the load is
		// cancelled.
		client.onReceivedSslError(webView, handler, null);
		assertFalse(handler.proceeded);
		prefs().edit().putBoolean("insecureSSLPref", true).commit();
		client.onReceivedSslError(webView, handler, null);
		assertTrue(handler.proceeded);
	}
}
