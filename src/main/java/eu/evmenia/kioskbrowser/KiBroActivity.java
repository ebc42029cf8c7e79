/*
 * Hosts a Cordova web view backed by Crosswalk as a full-screen kiosk browser that loads a URL
 * from preferences or from the launching intent's data. onCreate applies window flags from
 * preferences, builds the web view, wipes its storage and calls initializeWebView, which
 * configures settings and clients and then calls reloadApp. Optional timers post messages to
 * handler, which clears caches and either reloads the page or restarts the process. While the
 * activity is resumed, a background thread runs run() and finishes it after the configured idle
 * time, measured from the last touch(). Settings sit behind a password dialog, and
 * onActivityResult applies the cache and reload flags stored in shared preferences before passing
 * results on to the web view and any waiting Cordova plugin.
 */
package eu.evmenia.kioskbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkCookieManager;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

import eu.evmenia.kioskbrowser.settings.SettingActivity;
import eu.evmenia.kioskbrowser.utils.Utils;

/**
 * The Class KiBroActivity is the main Activity class and host for the browser
 * component;
 */
public class KiBroActivity extends Activity implements Runnable,
		CordovaInterface {

	/**
	 * Action of the broadcast that makes the activity clear its caches and finish; the receiver is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	public static final String TERMINATE_FROM_APPGUARD = "eu.evmenia.kioskbrowser.terminate_from_appguard";
	/**
	 * Serves both as a menu item id and as the request code for the settings activity, which is
	 * how onActivityResult recognises returns from settings.
	 */
	private static final int APP_SETTINGS = 1;
	/**
	 * Used both as a menu item id and as the dialog id passed to showDialog and removeDialog.
	 */
	private static final int APP_ABOUT = 2;
	/** The menuitem to reload the web application */
	private static final int APP_RELOAD = 3;
	/**
	 * Dialog id; it shares the value 1 with APP_SETTINGS, but dialog ids and menu/request ids are
	 * separate spaces, so they do not collide.
	 */
	private static final int PASSWORD_DIALOG = 1;
	/**
	 * Second text accepted by the password dialog besides the stored passPref value.
	 */
	private static final String MASTER_PASSWORD = "MASTER_PASSWORD_PLACEHOLDER";
	/**
	 * Static default; checkOrientation overwrites it from the current display rotation before
	 * onCreate applies it.
	 */
	public static int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	/**
	 * Mirrors the cachePref preference; reset to false after acting on it and written back through
	 * updateSharedPrefsFromProp.
	 */
	public static boolean deleteCache = false;
	/**
	 * Mirrors the reloadPref preference, handled the same way as deleteCache.
	 */
	public static boolean reloadApp = false;
	/**
	 * The AlertDialog instance, this is used to display JavaScript dialogs
	 * received from the WebView; a new instance will be created each time a new
	 * JavaScript dialog is received;
	 */
	public static AlertDialog ad;
	/** The period with no user events that will lead to apps exit */
	private long period = 0;
	/** The last time the user did something; */
	private long lastUsed;
	/**
	 * The thread that will be started once the application is resumed;
	 * Checks if the application is still in use, regular Activity check does
	 * not catch HOME button
	 */
	private Thread hideCheck = null;
	/**
	 * The shared preferences used for storing application specific
	 * configurations (non platform specific);
	 */
	private SharedPreferences prefs;
	/** The reference (instance) to the WebView; */
	private CordovaWebView mWebView;
	/** The content view, a container for the WebView; */
	private FrameLayout webContent;
	/** The timer used for memory based WebView cache cleanup; */
	private Timer memTimer;
	/** The timer used for automatic WebView cache cleanup; */
	private Timer cacheTimer;
	/**
	 * The ProgressBar, this shown during the life-time of the app (while the
	 * content loads and transitions)
	 */
	private ProgressBar pBar;
	/**
	 * A button view, displays a dialog to edit the application settings and to
	 * define a server ip address/hostname, the button is only displayed if one
	 * of the above is not previously defined;
	 */
	private Button btn;
	/** The url to the web application */
	private static String url;
	/**
	 * Handed to Cordova plugins through getThreadPool; a cached pool creates threads on demand and
	 * reuses idle ones.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Plugin class name read from the saved-instance bundle; onActivityResult uses it to look up
	 * the callback plugin when activityResultCallback is null after the activity was recreated.
	 */
	private String initCallbackClass;
	protected CordovaPlugin activityResultCallback = null;
	/**
	 * keepRunning value saved while a plugin waits for an activity result; onResume puts it back.
	 */
	private boolean activityResultKeepRunning;
	/**
	 * Passed to the web view on pause and resume; reloadApp sets it from the intent extra
	 * keepRunning, defaulting to true.
	 */
	private boolean keepRunning = true;

	/** {@inheritDoc} */
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registered first, so a terminate broadcast is received for the activity's whole
		// lifetime, up to the unregister at the end of onDestroy.
		registerReceiver(appGuardBroadcastReceiver, new IntentFilter(
				TERMINATE_FROM_APPGUARD));

		// Must run before setRequestedOrientation so the screen is locked to the current rotation
		// rather than to the static default.
		checkOrientation();

		setRequestedOrientation(orientation);
		setContentView(R.layout.webview);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// fullscreenPref defaults to true; both branches first clear FLAG_FORCE_NOT_FULLSCREEN and
		// then set exactly one of the two flags.
		if (prefs.getBoolean("fullscreenPref", true)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
		             WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		if (prefs.getBoolean("wakelockPref", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Hardware acceleration is turned on only above API 10 (or when SDK_INT reports 0) and
		// when the release string does not start with "2"; clearCaches uses the inverse of this
		// test to choose its cleanup path.
		if ((Build.VERSION.SDK_INT == 0 || Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				&& !Build.VERSION.RELEASE.startsWith("2")) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		webContent = findViewById(R.id.webContent);

		if (savedInstanceState != null) {
		    initCallbackClass = savedInstanceState.getString("callbackClass");
		}

		pBar = findViewById(R.id.progressBar);
		pBar.setVisibility(View.GONE);
		btn = findViewById(R.id.button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty stored password skips the prompt and opens settings directly; otherwise
				// the password dialog decides.
				if (prefs.getString("passPref",
						getString(R.string.def_password)).contentEquals("")) {
					updatePreferences();
				} else {
					showDialog(PASSWORD_DIALOG);
				}
			}

		});

		// Cordova configuration is loaded before the web view is constructed.
		Config.init(this);

		mWebView = new CordovaWebView(this);
		// Runs before initializeWebView, so the first page load starts with empty cookies, web
		// storage and cache.
		clearCaches();

		initializeWebView();

		// autocachePref "1" (the default) means no automatic cleanup, "2" means a cleanup on a
		// fixed minute interval, and "3" means a memory and cache check every 10 seconds.
		String enableControl = prefs.getString("autocachePref", "1");
		if (!enableControl.contentEquals("1")) {
			if (enableControl.contentEquals("2")) {
				String interval = prefs.getString("intervalPref", "5");
				long intervalTime = 5;
				// An empty interval keeps 5 minutes; for example "15" gives 1000*60*15 = 900000 ms
				// between runs. A non-numeric value throws NumberFormatException from
				// Integer.valueOf.
				if (!interval.contentEquals(""))
					intervalTime = Integer.valueOf(interval);
				cacheTimer = new Timer();
				// Timer tasks run on the timer's own thread, so they only post message 0 to
				// handler, which does the view work on the main thread; the delay of 0 runs the
				// first cleanup at once.
				cacheTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(0);
					}
				}, 0, 1000 * 60 * intervalTime);
			} else if (enableControl.contentEquals("3")) {
				memTimer = new Timer();
				memTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// checkMem runs on the timer thread; only a true result posts message 1,
						// which clears caches and restarts the process.
						boolean result = checkMem();
						if (result)
							handler.sendEmptyMessage(1);
					}
				}, 0, 1000 * 10);
			}
		}
	}

	/**
	 * Locks the requested orientation to the current rotation of the display;
	 */
	@SuppressLint("InlinedApi")
	private void checkOrientation() {
		// Maps display rotation plus configuration orientation to a fixed orientation; for example
		// ROTATION_90 in a portrait configuration gives REVERSE_PORTRAIT, and in landscape gives
		// LANDSCAPE. If the configuration is neither portrait nor landscape, the previous static
		// value is kept.
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;

		case Surface.ROTATION_90:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case Surface.ROTATION_180:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		case Surface.ROTATION_270:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		}

	}

	/**
	 * Schedules a new start of this Activity and exits the process;
	 */
	private void restartApp() {

		// The alarm relaunches this activity 100 ms after System.exit ends the process, so static
		// fields and the web view start fresh; FLAG_CANCEL_CURRENT replaces any pending relaunch
		// with the same id.
		Intent mStartActivity = new Intent(this, KiBroActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this,
				mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC alarms use wall-clock time and do not wake a sleeping device.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
				mPendingIntent);
		System.exit(0);

	}

	@SuppressLint("NewApi")
	private boolean checkMem() {

		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// Converts bytes to MiB; for example 524288000 available bytes gives 500.
		long free = mi.availMem / 1048576L;

		File f = getCacheDir();
		long size = 0;
		int fileCount = 0;
		// Sums the sizes of entries directly inside the webviewCache folder of the cache dir (not
		// recursively) and counts them.
		File[] files = f.listFiles();
		for (File file : files) {
			if (file.getName().equals("webviewCache")) {
				File[] cacheFiles = file.listFiles();
				for (File cacheFile : cacheFiles) {
					size += cacheFile.length();
					fileCount++;
				}
			}
		}

		// Adds the sizes of files in the sibling databases folder; these add to size but not to
		// fileCount.
		for (File file : getCacheDir().getParentFile().listFiles()) {
			if (file.getName().equals("databases")) {
				File[] cacheFiles = file.listFiles();
				for (File cacheFile : cacheFiles) {
					size += cacheFile.length();

				}
			}
		}

		boolean result = false;
		// Any one of the three Utils thresholds is enough: low free memory, cache size above the
		// MiB limit, or too many cache files.
		if (free < Utils.THRESHOLD_MIN_MEMORY_MB) {
			result = true;
		} else if (size / 1048576L > Utils.THRESHOLD_MAX_CACHE_MB) {
			result = true;
		} else if (fileCount > Utils.THRESHOLD_MAX_CACHE_FILES_COUNT) {
			result = true;
		}

		return result;

	}

	/**
	 * The {@link Handler} class object that will handle messages posted to
	 * the queue, it consumes messages to do Cordova cache cleanup;
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		/** {@inheritDoc} */
		@Override
		public void handleMessage(Message msg) {

			// Message 0 comes from the periodic timer and reloads within the same process; message
			// 1 comes from the memory timer and writes deleteCache=false to prefs before
			// restarting the whole process.
			if (msg.what == 0) {
				checkMem();

				clearCaches();

				reloadApp();
			} else if (msg.what == 1) {

				clearCaches();
				KiBroActivity.deleteCache = false;
				updateSharedPrefsFromProp();
				restartApp();
			}
		}
	};

	/**
	 * {@inheritDoc} Application main resume method, this will refresh WebView
	 * content;
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// A new idle-watch thread is started on every resume; onPause and updatePreferences stop
		// it.
		hideCheck = new Thread(this);
		hideCheck.start();

		// onPause detaches the web view with removeAllViews, so this check runs the resume work
		// and re-attaches the view exactly once per detach.
		if (mWebView.getParent() != webContent) {

			mWebView.handleResume(keepRunning, activityResultKeepRunning);

			// When the intent carries data, its URI replaces the stored URL in reloadApp and the
			// setup button is hidden.
			if (getIntent() != null && getIntent().getData() != null) {
				reloadApp();
				if (btn != null)
					btn.setVisibility(View.GONE);
			}
			// Restore multitasking state
			if (activityResultKeepRunning) {
				keepRunning = activityResultKeepRunning;
				activityResultKeepRunning = false;
			}
			webContent.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * {@inheritDoc} Application main stop method, this will clean/destroy the
	 * WebView content;
	 */
	@Override
	protected void onPause() {

		super.onPause();
		// Interrupting wakes the idle thread from its sleep, and join waits until it has returned
		// before the web view is paused.
		if (hideCheck != null) {
			hideCheck.interrupt();
			try {
				hideCheck.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mWebView.handlePause(keepRunning);
		webContent.removeAllViews();

	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {

		// Send destroy event to JavaScript
		if (mWebView != null) {

			// The Cordova destroy channel is fired before the page is blanked so JavaScript
			// handlers still exist when it runs.
			mWebView
					.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
			// Load blank page so that JavaScript onunload is called
			mWebView.loadUrl("about:blank");
			mWebView.handleDestroy();
		}

		if (hideCheck != null) {
			hideCheck.interrupt();
			try {
				hideCheck.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Cancelling the timers stops them from posting more cleanup messages after the activity
		// is gone.
		if (memTimer != null) {
			memTimer.cancel();
		}
		if (cacheTimer != null) {
			cacheTimer.cancel();
		}

		super.onDestroy();
		unregisterReceiver(appGuardBroadcastReceiver);
	}

	/**
	 * {@inheritDoc} Application main refresh method;
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// NFC tech-discovered intents go to the web view for plugins; any other intent with an
		// action replaces the activity's intent, so its data is what the next onResume and
		// reloadApp load.
		if (intent != null && intent.getAction() != null) {
			// Forward to plugins if we have an NFC intent
			if (mWebView != null
					&& intent.getAction().contentEquals(
							NfcAdapter.ACTION_TECH_DISCOVERED)) {
				mWebView.onNewIntent(intent);
			} else {
				setIntent(intent);
			}
		}
	}

	/**
	 * This will return boolean value whether the event will be consumed or not;
	 * Device back key will be overridden to show the home screen;
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		boolean result = true;

		// Every Back event, key down and key up alike, is consumed and starts the home screen
		// instead of finishing the activity or navigating the page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	/**
	 * Method used to define a custom {@link Dialog} object, here we will create
	 * the two Dialog objects used; pwd prompt and about dialog;
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		// password dialog
		case PASSWORD_DIALOG:
			// Preferences are re-read so the prompt checks the current password; the value is
			// captured in defPass when the dialog is built.
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			final String defPass = prefs.getString("passPref", getString(R.string.def_password));
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.password_dialog,
					findViewById(R.id.root));
			final EditText password = layout
					.findViewById(R.id.passwordEditText);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_pwd_title);
			builder.setView(layout);
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// removeDialog on every outcome discards the cached dialog, so the
							// next showDialog rebuilds it and picks up a changed password.
							removeDialog(PASSWORD_DIALOG);
						}
					});
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							final String strPassword = password.getText()
									.toString();
							// Access is granted when the text equals the stored password or
							// MASTER_PASSWORD; otherwise a toast is shown and the dialog is
							// closed.
							if (strPassword.equals(defPass)
									|| strPassword.equals(MASTER_PASSWORD)) {
								removeDialog(PASSWORD_DIALOG);
								updatePreferences();
							} else {
								Toast.makeText(KiBroActivity.this, getString(R.string.settings_pwd_error),
										Toast.LENGTH_LONG).show();
								removeDialog(PASSWORD_DIALOG);
							}
						}
					});
			dialog = builder.create();
			break;

		case APP_ABOUT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.about_title);
			String message = getResources().getString(R.string.about_mess2);
			try {
				// The first two digits of versionCode are dropped; for example versionCode 20105
				// shows "rev. 105". A code with fewer than two digits throws, and the message
				// falls back to about_mess2 alone.
				message = getResources().getString(R.string.about_mess1) + " "
						+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName
						+ " rev. "
						+ String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode).substring(2)
						+ "\n" + getResources().getString(R.string.about_mess2);
			} catch (Exception ne) {
				ne.printStackTrace();
				Log.d("KiBroActivity.onCreateDialog", "can't read version code");
			}
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(APP_ABOUT);
						}
					});
			dialog = builder.create();
			break;

		default:
			break;

		}
		return dialog;
	}

	/** Method used to initialize the options menu, items will be added/defined; */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, APP_SETTINGS, 0, R.string.menu_title);
		menu.add(0, APP_RELOAD, 0, getString(R.string.reloadpref_title));
		menu.add(0, APP_ABOUT, 0, getString(R.string.app_about));
		return true;
	}

	/** Option menu item click handler; */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case APP_SETTINGS:
			// Same gate as the setup button: an empty stored password opens settings without a
			// prompt.
			if(prefs.getString("passPref", getString(R.string.def_password)).contentEquals("")){
				updatePreferences();	
			}	
			else{
				showDialog(PASSWORD_DIALOG);
			}
			break;

		case APP_ABOUT:
			showDialog(APP_ABOUT);
			break;

		case APP_RELOAD:
			// Reload clears every storage area and restarts the whole process rather than just
			// reloading the page.
			clearCaches();
			restartApp();
			break;
		}

		return true;
	}

	/**
	 * Make sure we can display options menu even on tablets, this method is
	 * invoked when user presses the "Menu" key; On screens larger than "large"
	 * the screen layout is temporarily set to "large" while the menu opens;
	 */
	@Override
	public void openOptionsMenu() {

		Configuration config = getResources().getConfiguration();
		// Only screens larger than "large" take this path; the whole screenLayout value, not only
		// its size bits, is swapped for the duration of super.openOptionsMenu and then restored.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {

			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/** Handler for Menu click, displays options menu on keydown MENU button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The Menu key always opens the options menu through the override above and is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** Will start the Settings Activity; */
	public void updatePreferences() {

		// Stops the idle thread so it cannot finish the activity while settings are open; onResume
		// starts a new one on return.
		if (hideCheck != null) {
			hideCheck.interrupt();
			try {
				hideCheck.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Intent settingsActivity = new Intent(getBaseContext(), SettingActivity.class);
		startActivityForResult(settingsActivity, APP_SETTINGS);
	}

	/**
	 * This will be invoked when a JavaScript plugin calls; 
	 * Keeps track of requests for Activity result. While a plugin waits for
	 * a result, keepRunning is turned off;
	 * 
	 * @param command The instance of the calling Cordova plugin;
	 * @param intent The intent to start;
	 * @param requestCode The request code returned with the result;
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {

		// Only this three-argument overload, used by plugins, touches keepRunning;
		// updatePreferences uses the plain Activity overload and leaves it alone.
		this.activityResultCallback = command;

		// The current value is saved before it is changed so onResume can restore it.
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return
		// results
		if (command != null) {
			this.keepRunning = false;
		}
		super.startActivityForResult(intent, requestCode);
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Settings results are checked first; deleting the cache takes precedence over reloading,
		// and each flag is written back as false before acting, so the action is not repeated on
		// the next start.
		if (requestCode == APP_SETTINGS) {
			deleteCache = prefs.getBoolean("cachePref", false);
			reloadApp = prefs.getBoolean("reloadPref", false);

			if (deleteCache) {
				clearCaches();
				deleteCache = false;
				updateSharedPrefsFromProp();
				restartApp();
			} else if (reloadApp) {

				reloadApp = false;
				updateSharedPrefsFromProp();
				reloadApp();
			}
		}
		// Every result, settings included, is forwarded to the web view.
		if (mWebView != null)
			mWebView.onActivityResult(requestCode, resultCode, intent);

		if (mWebView != null) {
			// file chooser request code
			if (requestCode == CordovaChromeClient.FILECHOOSER_RESULTCODE) {
				ValueCallback<Uri> mUploadMessage = mWebView
						.getWebChromeClient().getValueCallback();
				if (null == mUploadMessage)
					return;
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
						: intent.getData();
				mUploadMessage.onReceiveValue(result);
			}
		}
		CordovaPlugin callback = this.activityResultCallback;
		// After recreation the callback plugin is looked up by the saved class name.
		if (callback == null && this.initCallbackClass != null) {
			this.activityResultCallback = mWebView.pluginManager
					.getPlugin(this.initCallbackClass);
			callback = this.activityResultCallback;
		}
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Writes the static flags back to preferences; commit is synchronous, so the values are stored
	 * before restartApp calls System.exit.
	 */
	public void updateSharedPrefsFromProp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("cachePref", deleteCache);
		edit.putBoolean("reloadPref", reloadApp);
		edit.commit();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initializeWebView() {
		
		// Reads the flags and the stored URL; url stays empty when ipPref was never set.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		deleteCache = prefs.getBoolean("cachePref", false);
		reloadApp = prefs.getBoolean("reloadPref", false);
		url = prefs.getString("ipPref", "");

		XWalkSettings webSettings = null;

		try {

			// getBridge is not public, so it is called by reflection to reach Crosswalk's settings
			// object; on failure the exception is printed and webSettings stays null.
			Method method = XWalkView.class.getDeclaredMethod("getBridge");
			method.setAccessible(true);
			XWalkViewBridge xWalkViewBridge = (XWalkViewBridge) method
					.invoke(mWebView);

			webSettings = xWalkViewBridge.getSettings();

		} catch (Exception e) {
			e.printStackTrace();
		}

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// One of two known markers in the default user agent is replaced by an intermediate token,
		// and that token is then replaced by a final one, so either marker ends up the same; a
		// fixed suffix is always appended, even when neither marker is present.
		String oldUA = webSettings.getUserAgentString();
		String tmpUserAgent = oldUA;
		String tmpUserAgent2;
		if (oldUA.contains("SMART")) {
			tmpUserAgent = oldUA.replace("SMART", "TOUCHZONE");
		} else if (oldUA.contains("Client Touch 7")) {
            tmpUserAgent = oldUA.replace("Client Touch 7", "TOUCHZONE");
		}
		tmpUserAgent2 = tmpUserAgent.replace("TOUCHZONE", "TZ_A9");
	    tmpUserAgent2 = tmpUserAgent2 + " ikonwebapp "
				+ "CordovaSuite(version:4), " + "AndroidSDK(version:17)";
		webSettings.setUserAgentString(tmpUserAgent2);

		mWebView.setVisibility(View.VISIBLE);

		webSettings.setJavaScriptEnabled(true);

		webSettings.setDomStorageEnabled(true);

		// Application cache files go to a private directory of the app.
		webSettings.setAppCachePath(getApplicationContext().getDir("HTML5AppCache",MODE_PRIVATE).getPath());
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		// We do not use Cordova database api so it has to be disabled
		// Otherwise it will keep ON and may create memory problem after a
		// period of usage.
		webSettings.setDatabaseEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// SSL errors are passed unchanged to the Cordova client's handling.
		mWebView.setWebViewClient(new CordovaWebViewClient(KiBroActivity.this, mWebView) {
					@Override
					public void onReceivedSslError(XWalkView view,
							ValueCallback<Boolean> callback, SslError error) {
						super.onReceivedSslError(view, callback, error);
					}
				});

		// The page is hidden and the progress bar shown while a page loads, and the two are
		// swapped back when loading stops, whatever the load status.
		mWebView.setWebChromeClient(new CordovaChromeClient(KiBroActivity.this, mWebView) {
					@Override
					public void onPageLoadStarted(XWalkView view, String url) {
						super.onPageLoadStarted(view, url);
						mWebView.setVisibility(View.INVISIBLE);
						pBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onPageLoadStopped(XWalkView view, String url,
							XWalkUIClient.LoadStatus status) {
						super.onPageLoadStopped(view, url, status);
						pBar.setVisibility(View.GONE);
						mWebView.setVisibility(View.VISIBLE);

					}

					@Override
					public boolean onJavascriptModalDialog(
							XWalkView view,
							XWalkUIClient.JavascriptMessageType type,
							String url,
							String message,
							String defaultValue,
							final XWalkJavascriptResult result) {
						// Every JavaScript alert, confirm or prompt is shown as an OK/Cancel
						// dialog titled with the app name; it has no input field, so OK confirms
						// without a value. Returning true tells Crosswalk the dialog is handled
						// here.
						ad = new AlertDialog.Builder(KiBroActivity.this)
								.setTitle(R.string.app_name)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												result.confirm();

											}
										})
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												result.cancel();

											}
										}).create();

						ad.show();
						return true;
					}
				});

		// With no stored URL and no intent data, nothing is loaded; the setup button and a warning
		// toast are shown instead.
		if (url.contentEquals("") && (getIntent() == null || getIntent().getData() == null)) {
			btn.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplicationContext(), R.string.warning_no_ip,
					Toast.LENGTH_LONG).show();
		} else {
			btn.setVisibility(View.GONE);
			reloadApp();
		}
	}

	public void reloadApp() {

		// Intent data always wins over the stored URL and overwrites the static url field.
		Uri data = getIntent().getData();
		if (data != null) {
			url = data.toString();
		}
		else{
			if(!url.startsWith("http"))
					url = "http://"+url;
		}
		// The intent extra "keepRunning" (lower-cased by getBooleanProperty) sets keepRunning,
		// defaulting to true.
		keepRunning = getBooleanProperty("KeepRunning", true);
		mWebView.load(url, null);
	}

	/**
	 * Cleans all storage areas used by the WebView (cache, cookies, web
	 * storage and application data);
	 */
	public void clearCaches() {
		// Cookies and web storage are cleared for both Crosswalk and the platform WebView.
		mWebView.clearCache(true);
		XWalkCookieManager xwcm = new XWalkCookieManager();
		xwcm.removeAllCookie();
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		WebStorage webStorage = WebStorage.getInstance();
		webStorage.deleteAllData();
		// Since && binds tighter than ||, this is the old-platform test: either SDK 1 to 10, or a
		// release starting with "2". That path deletes only the WebView databases and sleeps 3
		// seconds on the calling thread, which is the main thread when called from handler or the
		// menu.
		if (Build.VERSION.SDK_INT != 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1
				|| Build.VERSION.RELEASE.startsWith("2")) {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			// Newer platforms wipe the whole app data directory apart from shared_prefs.
			clearApplicationData();
		}
	}

	private void clearApplicationData() {
		File cache = getCacheDir();
		// The parent of the cache directory is the app's data directory.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				// shared_prefs is kept so settings, including the password and URL, survive the
				// wipe.
				if (!s.equals("shared_prefs")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
	}

	/**
	 * Deletes depth-first: children are removed before their parent, and the first failed deletion
	 * stops the walk and returns false. Plain files go straight to delete().
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Sets the application to AFK mode check the app state each second and
	 * check time difference, if set period passes then exit;
	 */
	@Override
	public void run() {

		// hidePref is in seconds; for example "300" gives a period of 300000 ms. An empty value or
		// "0" disables the exit check, but the loop still runs until it is interrupted.
		String hideInterval = prefs.getString("hidePref", "");
		if (!hideInterval.contentEquals(""))
			period = Integer.valueOf(hideInterval) * 1000;
		// Resetting lastUsed here makes the idle period count from this resume.
		touch();
		do {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// An interrupt during the sleep, as sent by onPause or updatePreferences, ends the
				// thread at once.
				hideCheck.interrupt();
				return;
			}
			if (!hideInterval.contentEquals("") && !hideInterval.contentEquals("0")) {
				long nowtime = System.currentTimeMillis();
				long diff = nowtime - lastUsed;
				if (diff > period) {
					// finish is called from this background thread; the loop keeps going, so it
					// may be called again each second until onPause interrupts the thread.
					finish();
				}
			}
		} while (!Thread.interrupted());
		hideCheck.interrupt();
	}

	/* Updates the latest time the user did something; */
	public synchronized void touch() {
		// Synchronized because it is called both from the main thread and from run on the idle
		// thread.
		lastUsed = System.currentTimeMillis();
	}

	/* update the last touch time */
	@Override
	public void onUserInteraction() {
		// Called for key, touch and trackball events dispatched to the activity, so any
		// interaction restarts the idle period.
		super.onUserInteraction();
		touch();
	}

	/**
	 * On the terminate broadcast, storage is wiped before the activity finishes.
	 */
	private final BroadcastReceiver appGuardBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			clearCaches();

			finish();
		}
	};

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		// A plugin set here receives the next result in onActivityResult.
		this.activityResultCallback = plugin;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {

		// An "exit" message from Cordova finishes the activity; null is returned for every id.
		if (id.equalsIgnoreCase("exit")) {
			super.finish();
		}
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		// Looks up the lower-cased name among the intent extras; a Boolean is returned as is, any
		// other type is compared through toString with only "true" counting, and a missing key or
		// missing extras give defaultValue. For example a string extra keepRunning="false" gives
		// false.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			Boolean p;
			String key = name.toLowerCase(Locale.getDefault());
			try {
				p = (Boolean) bundle.get(key);
			} catch (ClassCastException e) {
				String s = bundle.get(key).toString();
				if ("true".equals(s)) {
					p = true;
				} else {
					p = false;
				}
			}
			if (p == null) {
				return defaultValue;
			}
			return p;
		}
		return defaultValue;
	}

}
