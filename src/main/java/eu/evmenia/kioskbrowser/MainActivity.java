/*
 * Runs a single-screen kiosk browser: each resume applies window and WebView preferences, then
 * picks what to show from an incoming http(s) link, a pending default-URL change, the last visited
 * URL or the configured default URL. The WebView and a few flags are static, so the memory-control
 * alarm receiver can reload the default URL while this activity is in front, or mark it changed
 * for later. A background thread closes the activity after an idle time set in preferences, and
 * every user interaction resets that count. Settings open from the options menu or a button,
 * behind an optional password dialog.
 */
package eu.evmenia.kioskbrowser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import eu.evmenia.kioskbrowser.settings.SettingActivity;
import eu.evmenia.kioskbrowser.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * sharedPreferences is only assigned in onCreate; onResume, the dialogs, the settings button and
 * the autohide thread all read it and rely on that order.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

	//SharedPreferences
	private SharedPreferences sharedPreferences = null;
	
	//Last user interaction
	private volatile long lastUserInteraction = System.currentTimeMillis();
	/**
	 * Holds the running idle watcher. stopAutohideThread interrupts and joins it before setting
	 * this to null, so the thread's own uses of this field still point at itself until it exits.
	 */
	private Thread autohideThread = null;
	
	//AppGuard
	private final BroadcastReceiver appGuardBroadcastReceiver = new BroadcastReceiver() {
		// Receives the terminate broadcast registered in onCreate, so it only acts between
		// onCreate and onDestroy; the cache is deleted before the activity finishes.
		@Override
		public void onReceive (Context context, Intent intent) {
			//Delete cache
			Utils.deleteCache(MainActivity.this);					
			
			//Finish app
			finish();
		}
	};
	
	//Buttons
	private Button settingsButton = null;
	
	//Progressbar
	private ProgressBar progressBar = null;
	
	//Permissions
	public static final int REQUEST_PERMISSIONS_GENERIC = 1;
	/**
	 * AUDIO and VIDEO also pick which pending PermissionRequest field gets the result; GENERIC is
	 * used only by the startup request and has no branch in onRequestPermissionsResult.
	 */
	public static final int REQUEST_PERMISSIONS_AUDIO = 2;
	public static final int REQUEST_PERMISSIONS_VIDEO = 3;
	
	/**
	 * At most one pending WebView request per kind: a newer request of the same kind overwrites
	 * the older one, and each is set back to null once granted or denied.
	 */
	private PermissionRequest audioRequest = null;
	private PermissionRequest videoRequest = null;
	
	//WebView
    private static WebView webView = null;
    
    /**
     * Set through defaultURLChanged when the alarm receiver cleared the cache while this activity
     * was not in front. The next onResume clears the cache again and, unless an incoming link is
     * loaded instead, resets the flag and loads the default URL.
     */
    private static boolean defaultURLChange = false;
    
	/**
	 * Item ids added in onPrepareOptionsMenu and dispatched in onOptionsItemSelected.
	 */
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_RELOAD_LAST_URL = 2;
	private static final int MENU_LOAD_DEFAULT_URL = 3;
    private static final int MENU_RESTART_APP = 4;
    private static final int MENU_INFORMATION = 5;
	
	/**
	 * Ids passed to createDialog; any other id yields null, and createAndShowDialog then shows
	 * nothing.
	 */
	public static final int DIALOG_PASSWORD_SETTINGS = 1;
	public static final int DIALOG_INFORMATION = 2;
	public static final int DIALOG_DEVICE_NOT_SUPPORTED = 3;
	
	/**
	 * True between onResume and onPause; the alarm receiver reads it to choose between acting now
	 * and setting defaultURLChange for the next resume.
	 */
	private static boolean isInForeground = false;
	
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //AppGuard
        registerReceiver(appGuardBroadcastReceiver, new IntentFilter("eu.evmenia.kioskbrowser.terminate_from_appguard"));
        
        //ContentView
        setContentView(R.layout.main);
                
		//Shared preferences
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        //WebView
		if (MainActivity.webView != null) {
			// The static field can still hold the WebView of an earlier instance of this activity;
			// destroying it before the new layout's WebView is stored releases the old one.
			MainActivity.webView.destroy();
			
			MainActivity.webView = null;			
		}
        
        //Widgets
		MainActivity.webView = findViewById(R.id.webView);
        settingsButton = findViewById(R.id.settingsButton);
        progressBar = findViewById(R.id.progressBar);
        
        //Widget configuration
        configureSettingsButton();
        
        //WebViewClient 
        webView.setWebViewClient(new CustomWebViewClient(this, webView, progressBar));
        
        //WebChromeClient
        webView.setWebChromeClient(new CustomWebChromeClient(this, this));
        
        //WebView debugging: Android Kitkat and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	WebView.setWebContentsDebuggingEnabled(true);
        }
        
        // Asks only when something is missing; requestPermissionOnStart builds the list again and
        // requests every missing permission in one call.
        if (getNotGrantedPermissions().size() != 0) {
        	//Request permission
        	requestPermissionOnStart();
        }
    }
    
    @Override
    protected void onResume () {
    	super.onResume();
    	
    	isInForeground = true;
    	    	
    	// Everything below runs only on a supported panel or after the unlock code in
    	// DIALOG_DEVICE_NOT_SUPPORTED has stored deviceSupported; otherwise only that dialog
    	// appears.
    	if (Utils.isSupportedPanel() || sharedPreferences.getBoolean("deviceSupported", getResources().getBoolean(R.bool.deviceSupportedDefaultValue))) {
        	//Start autohide thread
        	startAutohideThread();
        
    		//AlarmManager
        	MemoryControlAlarm.setup(this);
        	
        	//Preference: Fullscreen
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Both fullscreen flags are cleared before one is set, so a preference changed between
            // resumes never leaves the opposite flag behind.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (sharedPreferences.getBoolean("fullscreenPref", getResources().getBoolean(R.bool.fullscreenPreferenceDefaultValue))) {
        	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
            	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            
            //Preference: Wakelock
    		if (sharedPreferences.getBoolean("wakelockPref", getResources().getBoolean(R.bool.keepDisplayOnPreferenceDefaultValue))) {
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}
        	else {
        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}
    		
    		//WebView configuration
        	configureWebView();
                	
        	// Page choice in priority order: an http or https link from the launching intent, then
        	// a pending default-URL change, then the last visited URL, then the default URL. An
        	// empty default URL shows the settings button and a warning instead of a page, even
        	// when a last URL exists, unless a link is present.
        	String defaultURL = MainActivity.getDefaultURL(this);
        	Uri link = getIntent().getData();
    		
    		// The cache is cleared even when a link wins below; the flag then stays set, so the
    		// next resume clears the cache again.
    		if (defaultURLChange) {
    			//Clear cache
    			Utils.deleteCache(this);
    		}
        		
        	// Links with other schemes fall through to the normal choice, as if no link had
        	// arrived.
        	if (link != null && isWebLink(link)) {
    			showWebView();
        			
    			webView.loadUrl(link.toString());
    			
    			//Link taken: later returns follow the last or default URL
    			getIntent().setData(null);
        	}
        	else if (defaultURLChange) {   	
        		defaultURLChange = false;
        		
            	if (defaultURL == null || defaultURL.length() == 0) {
        			showSettingsButtonAndNoURLWarning();
            	}
            	else {
        			showWebView();
        			
        			webView.loadUrl(defaultURL);
            	}
        	}
        	else {
            	if (defaultURL == null || defaultURL.length() == 0) {
        			showSettingsButtonAndNoURLWarning();
            	}
            	else {
                	if (CustomWebViewClient.getLastURL() == null || CustomWebViewClient.getLastURL().length() == 0) {
            			showWebView();
                		
            			webView.loadUrl(defaultURL);
                	}
                	else {
            			showWebView();
                		
                		// With a last URL, the page reloads only when the reload-on-start
                		// preference is on or the WebView has never loaded anything, as after
                		// onCreate built a fresh one; otherwise the current page stays.
                		if (sharedPreferences.getBoolean("reloadOnStartCheckboxPreference", getResources().getBoolean(R.bool.reloadOnStartPreferenceDefaultValue)) || webView.getUrl() == null) {
                			webView.loadUrl(CustomWebViewClient.getLastURL());
                		}
                	}
            	}
        	}
    	}
    	else {
    		// An unsupported device gets no autohide thread, no alarm and no page; the dialog can
    		// only be left through its OK button.
    		createAndShowDialog(DIALOG_DEVICE_NOT_SUPPORTED);
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Stopping the watcher here means time spent in the background never closes the activity;
    	// onResume starts a fresh count.
    	isInForeground = false;
    	
    	//Stop autohide thread
    	stopAutohideThread();
    }
    
    @Override
    public void onDestroy () {
    	// Unregisters the receiver registered in onCreate, so registration matches the lifetime of
    	// this instance.
    	super.onDestroy();
    	
    	//AppGuard
        unregisterReceiver(appGuardBroadcastReceiver);
    }
    
    @Override
    public void onNewIntent (Intent intent) {
    	
    	// Intents without an action are ignored, so onResume keeps reading the previous intent and
    	// its data link.
    	if (intent != null && intent.getAction() != null) {
    		this.setIntent(intent);
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
    	// The menu is cleared and rebuilt every time it is prepared, so items never pile up.
    	menu.clear();
    	menu.add(0, MENU_SETTINGS, 0, R.string.menuSettings);
    	menu.add(0, MENU_RELOAD_LAST_URL, 0, getString(R.string.menuReloadLastURL));
    	menu.add(0, MENU_LOAD_DEFAULT_URL, 0, getString(R.string.menuLoadDefaultURL));
        menu.add(0, MENU_RESTART_APP, 0, getString(R.string.menuRestartApp));
        menu.add(0, MENU_INFORMATION, 0, getString(R.string.menuInformation));
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
    	
    	switch (item.getItemId()) {
    		case MENU_SETTINGS:
    			// An absent or empty password opens settings directly; otherwise the password
    			// dialog decides. The settings button uses the same rule.
    			String password = sharedPreferences.getString("passPref", null);
    			
    			if (password == null || password.length() == 0) {
    				openSettings();
    			}
    			else {
    				createAndShowDialog(DIALOG_PASSWORD_SETTINGS);
    			}
    			break;
    			
        	case MENU_RELOAD_LAST_URL:
        		reloadLastURL();
        		break;
        		
        	case MENU_LOAD_DEFAULT_URL:
        		loadDefaultURL(this);
        		break;
        		
            case MENU_RESTART_APP:
                //Clear cache
                Utils.deleteCache(this);					
                
        		Utils.restartApp(this);
        		break;
        		
    		case MENU_INFORMATION:
    			createAndShowDialog(DIALOG_INFORMATION);  
        		break;  
    	}
        
    	return true;
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The hardware menu key always opens the options menu and consumes the event; other
            // keys take the default handling.
            case KeyEvent.KEYCODE_MENU:
                //Open options menu
            	openOptionsMenu();
                return true;
                
            default:
                return super.onKeyDown(keyCode, event);
        }        
    }
    
    //Override openOptionsMenu to force large screen configuration while the menu is opened
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        
        // Only the size bits are tested, and a value above LARGE triggers the swap. The whole
        // screenLayout field is replaced, not just its size bits, and it is restored right after
        // super.openOptionsMenu returns.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            
            super.openOptionsMenu();
            
            config.screenLayout = originalScreenLayout;
        }
        else {
            super.openOptionsMenu();
        }
    }
    
    @Override
    public void onBackPressed() {
    	
    	// In navigate-back mode the back key never leaves the activity: with no history nothing
    	// happens, because super.onBackPressed is called only in the other mode.
    	if (sharedPreferences.getString("backKeyListPreference", getString(R.string.backKeyPreferenceValueDefault)).contentEquals(getString(R.string.backKeyPreferenceValueNavigateBack))) {
    		if (MainActivity.webView.canGoBack()) {
	    		//Set last url before going back
	    		WebBackForwardList mWebBackForwardList = MainActivity.webView.copyBackForwardList();
	    		
	    		// The URL of the previous history entry is stored as the last URL before going
	    		// back, so reload and resume return to the page that goBack reaches. For history
	    		// A, B, C at index 2, it stores B.
	    		CustomWebViewClient.setLastURL(mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl());
	    		
	            //WebView: go back
	    		MainActivity.webView.goBack();
    		}
    	}
    	else {    		
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        
        // Every touch or key resets the idle timestamp that the autohide thread measures from.
        updateLastUserInteraction();
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
    	// Only the first result is checked, because requestPermission always asks for a single
    	// permission. Results with no pending request, and GENERIC results, are ignored.
    	if (requestCode == REQUEST_PERMISSIONS_AUDIO && audioRequest != null) {
    		if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { 
    			audioRequest.grant(audioRequest.getResources());
    		}
    		else {
    			audioRequest.deny();
    		}
    		
    		audioRequest = null;
    	}
    	else if (requestCode == REQUEST_PERMISSIONS_VIDEO && videoRequest != null) {
        	if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { 
        		videoRequest.grant(videoRequest.getResources());
        	}
        	else {
        		videoRequest.deny();
        	}
        	
        	videoRequest = null;
    	}
    }
    
    /**
     * Collects the storage, microphone and camera permissions not yet granted, in that order; the
     * list is empty when all three are held.
     */
    private List<String> getNotGrantedPermissions() {
    	List<String> notGrantedPermissions = new ArrayList<String>();
    	
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        	notGrantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        	notGrantedPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        	notGrantedPermissions.add(Manifest.permission.CAMERA);
        }
    	
    	return notGrantedPermissions;
    }
    
    private void requestPermissionOnStart() {
        List<String> notGrantedPermissions = getNotGrantedPermissions();
        
    	if (notGrantedPermissions.size() != 0) {
    		String[] permissions = new String[notGrantedPermissions.size()];
    		
    		notGrantedPermissions.toArray(permissions);
    		
    		ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_GENERIC);
    	}
    }
    
    /**
     * Stores the WebView request before asking, so onRequestPermissionsResult can grant or deny
     * it. A null request or another code still raises the system prompt, but nothing is left to
     * answer.
     */
    public void requestPermission(final String permission, final int requestCode, final PermissionRequest request) {        
        if (request != null) {
        	if (requestCode == REQUEST_PERMISSIONS_AUDIO) {
        		audioRequest = request;
            }
            else if (requestCode == REQUEST_PERMISSIONS_VIDEO) {
            	videoRequest = request;
            }
        }
        
    	ActivityCompat.requestPermissions (this, new String[] { permission }, requestCode);
    }
    
    /**
     * Static, so code without an activity reference (loadDefaultURL called by the alarm receiver)
     * reaches the current WebView; it is null before the first onCreate.
     */
    public static WebView getWebView() {
    	return MainActivity.webView;
    }
    
    public static boolean isInForeground() {
    	return isInForeground;
    }
    
    public static void defaultURLChanged() {
    	defaultURLChange = true;
    }
    
    /**
     * The WebView and the settings button are never visible together; the progress bar is hidden
     * in both states.
     */
    private void showWebView() {
		MainActivity.webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		settingsButton.setVisibility(View.INVISIBLE);
    }
    
    private void showSettingsButtonAndNoURLWarning() {
		webView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		settingsButton.setVisibility(View.VISIBLE);
		
		Toast.makeText(this, R.string.noURLWarning, Toast.LENGTH_LONG).show();
    }
    
    private void createAndShowDialog(int id) {
      	Dialog dialog = createDialog(id);
      	
    	if (dialog != null) {
    		dialog.show();
    	}
    }
    
    /**
     * The password is read once, when the dialog is built, and the OK handler compares against
     * that value; this dialog is only opened when the password is non-empty.
     */
    private Dialog createDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	String password = sharedPreferences.getString("passPref", null);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      	
      	Dialog dialog = null;
      	
      	switch (id) {
      		case DIALOG_PASSWORD_SETTINGS:
                //Password layout
                final View passwordLayout = layoutInflater.inflate(R.layout.password_dialog, null);
                final EditText passwordEditText = passwordLayout.findViewById(R.id.passwordEditText);
                
                //Password dialog
                builder.setTitle(R.string.password);
                builder.setView(passwordLayout);

                //Dialog buttons
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
  					@Override
  					public void onClick (DialogInterface dialog, int whichButton) {		                  	
  						// Close the dialog
  						dialog.dismiss();
  					}
  				});        

                //Ok button
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  					@Override
  					public void onClick (DialogInterface dialog, int whichButton) {
  		                //Password introduced
  		                String passUser = passwordEditText.getText().toString();
  						
  						// Either the stored password or Utils.MASTER_PASSWORD opens settings; a
  						// wrong entry shows a short toast, and the dialog closes either way.
  						if (passUser.contentEquals(password) || passUser.contentEquals(Utils.MASTER_PASSWORD)) {
  							//Open settings
  							openSettings();
  						}
  						else {
  							Toast.makeText(MainActivity.this, R.string.wrongPassword, Toast.LENGTH_SHORT).show();
  						}

  						// Close the dialog
  						dialog.dismiss();
  					}
  				});
                
                dialog = builder.create();
      			
      			break;
      			
      		case DIALOG_INFORMATION:
      			String version = "";
      			
      			try {
      				// Builds the version label, versionName, the revision label and versionCode
      				// separated by spaces; if the package lookup throws, version stays empty and
      				// the message starts with a blank line.
      				version = getString(R.string.informationDialogMessageVersion) + " " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + " " + getString(R.string.informationDialogMessageRevision) + " " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
      			}
      			catch (Exception e) {
      			}
      			
    			builder.setMessage(version + "\n" + getString(R.string.informationDialogMessage));
                builder.setTitle(R.string.informationDialogTitle);
                
                //Ok button
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  					@Override
  					public void onClick (DialogInterface dialog, int whichButton) {
  						// Close the dialog
  						dialog.dismiss();
  					}
  				});  
      			
                dialog = builder.create();
      			
    			break;
    			
      		case DIALOG_DEVICE_NOT_SUPPORTED:
                //Password layout
                final View passwordDeviceNotSupportedLayout = layoutInflater.inflate(R.layout.device_not_supported_dialog, null);
                final EditText deviceNotSupportedPasswordEditText = (EditText) passwordDeviceNotSupportedLayout.findViewById(R.id.deviceNotSupportedPasswordEditText);
                
                //Password dialog
                builder.setView(passwordDeviceNotSupportedLayout);
                builder.setTitle(R.string.deviceNotSupportedDialogTitle);  			
      			
                //Ok button
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  					@Override
  					public void onClick (DialogInterface dialog, int whichButton) {
  						// A match with the fixed code stores deviceSupported and restarts, so
  						// onResume takes the supported path from then on; any other entry,
  						// including an empty one, finishes the activity.
  						if (deviceNotSupportedPasswordEditText.getText().toString().contentEquals("1921161615182054")) {
  							//Save device supported
  	    					SharedPreferences.Editor editor = sharedPreferences.edit();
  	    					editor.putBoolean("deviceSupported", true);
  	    					editor.commit();
  	    					
  	    					//Restart app
  	    					Utils.restartApp(MainActivity.this);
  						}
  						else {
  							//Close app
  							finish();
  						}
  						
  		            	// Close the dialog
  		            	dialog.dismiss();  
  					}
  				});
      			
                dialog = builder.create();
                // Neither an outside touch nor the back key dismisses this dialog, so OK is the
                // only way out.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                
      			break;
      	}
      	
      	return dialog;
    }
    
    private void reloadLastURL() {
    	//Load last url (if exists)
    	if (CustomWebViewClient.getLastURL() != null && CustomWebViewClient.getLastURL().length() > 0) {
    		webView.loadUrl(CustomWebViewClient.getLastURL());
    	}
    }
    
    /**
     * Static entry used by the alarm receiver. It does nothing when no default URL is set, and
     * otherwise needs webView to be non-null.
     */
    public static void loadDefaultURL(Context context) {
    	String defaultURL = getDefaultURL(context);
    	
    	if (defaultURL != null && defaultURL.length() != 0) {
    		//Load default url
    		webView.loadUrl(defaultURL);
    	}
    }
    
    private static String getDefaultURL(Context context) {
    	final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	String url = sharedPreferences.getString("ipPref", null);
    	
    	if (url != null && url.length() != 0) {
            if (url.contains("://") == false) {
            	url = "http://" + url;
            }
    	}
    	
    	return url;
    }
    
    /**
     * The scheme match ignores case; a URI with no scheme is not a web link.
     */
    private static boolean isWebLink(Uri uri) {
    	String scheme = uri.getScheme();
    	
    	return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }
    
    private void openSettings() {
    	startActivity(new Intent(this, SettingActivity.class));
    }
    
    private void configureSettingsButton() {	
        settingsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View view) {
            	String password = sharedPreferences.getString("passPref", null);
    			
    			if (password == null || password.length() == 0) {
    				openSettings();
    			}
    			else {
    				createAndShowDialog(DIALOG_PASSWORD_SETTINGS);
    			}
            }
        });	        
    }
    
    private void updateLastUserInteraction() {
    	lastUserInteraction = System.currentTimeMillis();
    }
    
    /**
     * Any previous watcher is stopped and the idle time reset before the new one starts, so at
     * most one watcher runs and the countdown begins at resume.
     */
    private void startAutohideThread() {
    	stopAutohideThread();
    	
    	updateLastUserInteraction();
    	
    	autohideThread = new Thread(
                new Runnable(){
                    @Override
                    public void run() {
                    	int seconds = 0;
                    	
                		// The timeout is read once per start; an empty value or 0 makes the thread
                		// end at once, which turns autohide off.
                		String hide = sharedPreferences.getString("hidePref", getString(R.string.autohidePreferenceDefaultValue));
                		
                		if (hide != null && !hide.contentEquals("")) {
                			seconds = Integer.parseInt(hide);
                		}
                		
                    	if (seconds != 0) {
	                        long currentTime = System.currentTimeMillis();
	                         
	                        while (true) {
	                        	try {
	                        		Thread.sleep(1000);
	                        	}
	                        	catch (Exception e) {
	                        		// InterruptedException clears the interrupt flag; interrupting
	                        		// again restores it, so the check at the end of this pass ends
	                        		// the loop when stopAutohideThread asked for it.
	                        		autohideThread.interrupt();
	                        	}
	                        	
	                        	currentTime =  System.currentTimeMillis();
	                        	
	                        	// Whole seconds through integer division: with 60 configured,
	                        	// 59,999 ms idle gives 59 and keeps waiting, while 60,000 ms gives
	                        	// 60 and closes.
	                        	if ((currentTime - lastUserInteraction)/1000 >= seconds) {
	                        		moveTaskToBack(true);
	                        		
	                        		finish();
	                        		// After the task moves back and the activity finishes, the
	                        		// thread interrupts itself so the loop exits at the check
	                        		// below.
	                        		autohideThread.interrupt();
	                        	}	
	                        	
	                        	if (autohideThread.isInterrupted()) {
	                        		break;
	                        	}
	                        }
                		}
                	}
                }
        );
    	
    	autohideThread.start();
    }
    
    /**
     * join waits for the watcher to exit before the field is cleared; an exception from join is
     * swallowed, and the field is cleared anyway.
     */
    private void stopAutohideThread() {
    	try {
	    	if (autohideThread != null) {
	    		autohideThread.interrupt();
	    		autohideThread.join();
	    	}
    	}
    	catch (Exception e) {
    	}
    	
    	autohideThread = null;
    }
    
    /**
     * Runs on every supported resume, so changes made in settings take effect when the user
     * returns.
     */
    private void configureWebView() {
        //Preference: DOM Storage
        webView.getSettings().setDomStorageEnabled(true);
        
        //Preference: Zoom
        boolean useZoom = sharedPreferences.getBoolean("zoomPref", getResources().getBoolean(R.bool.zoomPreferenceDefaultValue));
        // Zoom support and the built-in controls follow one preference; overview mode and the wide
        // viewport are always on, so pages fit the screen width.
        webView.getSettings().setSupportZoom(useZoom);
        webView.getSettings().setBuiltInZoomControls(useZoom);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        //Preference: Javascript
        boolean enableJavaScript = sharedPreferences.getBoolean("javascriptCheckboxPreference", getResources().getBoolean(R.bool.javascriptPreferenceDefaultValue));
        webView.getSettings().setJavaScriptEnabled(enableJavaScript);

        //Preference: HW acceleration
        boolean useHardwareAcceleration = sharedPreferences.getBoolean("hardwareAccelerationCheckboxPreference", getResources().getBoolean(R.bool.hardwareAccelerationPreferenceDefaultValue));

        // The layer type follows the hardware-acceleration preference only from HONEYCOMB up;
        // below that it is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		if (useHardwareAcceleration) {
    			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            else {
            	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    
        //Preference: Cookies
        boolean useCookies = sharedPreferences.getBoolean("cookiesCheckboxPreference", getResources().getBoolean(R.bool.cookiesPreferenceDefaultValue));
        // One cookie preference drives file-scheme, first-party and third-party cookies alike.
        CookieManager.setAcceptFileSchemeCookies(useCookies);
        CookieManager.getInstance().setAcceptCookie(useCookies);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, useCookies);
    }
}
