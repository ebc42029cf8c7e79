/*
 * Settings screen of the kiosk browser, built from the preferences XML resource and kept in step
 * with the default shared preferences. onCreate inflates the hierarchy and resolves each element
 * by its SettingKeys key. onResume then registers the change listener and wires summaries, click
 * handlers and enabled states; onPause unregisters the listener. Stored changes flow into
 * onSharedPreferenceChanged, which refreshes summaries and notifies MainActivity or
 * MemoryControlAlarm. The password and cache entries open alert dialogs built by createDialog,
 * while the link and back entries leave the activity.
 */
package eu.evmenia.kioskbrowser.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import eu.evmenia.kioskbrowser.MainActivity;
import eu.evmenia.kioskbrowser.MemoryControlAlarm;
import eu.evmenia.kioskbrowser.R;

/**
 * Deprecation warnings are suppressed because the screen relies on PreferenceActivity and its
 * addPreferencesFromResource and findPreference calls. Every element field below stays null until
 * loadElements runs in onCreate, so no configure helper may run before that.
 */
@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Dialog identifiers that createDialog switches on. Any other value yields no dialog, and
	 * createAndShowDialog then shows nothing.
	 */
	private final static int DIALOG_CHANGE_PASSWORD= 1;
	private final static int DIALOG_DELETE_CACHE= 2;
	
	/**
	 * The default shared preferences, which is the same store the preference elements write to. It
	 * is read by the URL summary and by the password dialog, which checks and stores the password
	 * here.
	 */
	private SharedPreferences sharedPreferences= null;
	
	// Preference screens.
	private PreferenceScreen webPreferenceScreen= null;
	private PreferenceScreen advancedPreferenceScreen= null;
	private PreferenceScreen appAutostartPreferenceScreen= null;
	private PreferenceScreen memoryPreferenceScreen= null;
	private PreferenceScreen informationPreferenceScreen= null;
	
	// Preference categories.
	private PreferenceCategory memoryControlPreferenceCategory= null;
	private PreferenceCategory appInfoPreferenceCategory= null;
	private PreferenceCategory contactSupportPreferenceCategory= null;
	
	// Preferences.
	private Preference passwordPreference= null;
	private Preference deleteCachePreference= null;
	private Preference appVersionPreference= null;
	private Preference copyrightPreference= null;
	private Preference privacyPolicyPreference= null;
	private Preference homepageSupportPreference= null;
	private Preference emailSupportPreference= null;
	private Preference telephoneSupportPreference= null;
	private Preference backPreference= null;

	// List preferences.
	private ListPreference backKeyListPreference= null;
	private ListPreference memoryControlListPreference= null;

	// Check box preferences.
	private CheckBoxPreference insecureSSLCheckBoxPreference= null;
	private CheckBoxPreference zoomCheckBoxPreference= null;
	private CheckBoxPreference javascriptCheckBoxPreference= null;
	private CheckBoxPreference cookiesCheckBoxPreference= null;
	private CheckBoxPreference appAutostartCheckBoxPreference= null;
	private CheckBoxPreference fullscreenCheckBoxPreference= null;
	private CheckBoxPreference keepDisplayOnCheckBoxPreference= null;
	private CheckBoxPreference hardwareAccelerationCheckBoxPreference= null;
	private CheckBoxPreference reloadOnStartCheckBoxPreference= null;
	
	// Edit text preferences.
	private EditTextPreference defaultURLEditTextPreference= null;
	private EditTextPreference appAutostartDelayEditTextPreference= null;
	private EditTextPreference autohideEditTextPreference= null;
	private EditTextPreference scheduledMemoryControlIntervalEditTextPreference= null;
	

	/**
	 * The resource must be added before loadElements, because findPreference only searches the
	 * inflated hierarchy and would return null for every key otherwise. sharedPreferences is
	 * assigned first because onResume, which always follows onCreate, reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Super.
		super.onCreate(savedInstanceState);
		
		// Load the shared preferences.
		this.sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
		
		// Load the corresponding preferences resource. 
		addPreferencesFromResource(R.xml.preferences);
		
		// Load all preference elements.
		this.loadElements();
	}

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause means stored changes are only handled
		// while this screen is in the foreground. Each configure step below runs on every resume:
		// click listeners are replaced rather than added twice, and the URL summary is refreshed
		// after returning from another screen.
		super.onResume();

		// Register the listener.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		// Adapt web settings preference summary.
		this.setDefaultURLSummary();
		
		// Configure the chane password preference functionality.
		this.configurePasswordPreference();

		// Configure the hardware acceleration preference visibility.
		this.configureHardwareAccelerationPreferenceVisibility();
		
		// Configure the delete cache preference functionality.
		this.configureDeleteCachePreference();
		
		// Configure the memory control preference visibility.
		this.configureMemoryControlPreferenceVisibility();

		// Configure the app version preference summary.
		this.configureAppVersionPreference();

		// Configure the privacy policty preference functionality.
		this.configurePrivacyPolicyPreference();
		
		// Configure the company's home page support preference functionality.
		this.configureHomepageSupportPreference();
		
		// Configure the back preference functionality.
		this.configureBackPreference();
		
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume. Without it, changes made elsewhere while this
		// screen is paused would still run the handlers on a hidden screen.
		super.onPause();

		// Unregister the listener.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Runs after the new value for key is already stored, so reads inside each branch see the new
	 * value. Only three keys trigger work. For the memory control list, the interval field's
	 * enabled state is recomputed first, then MemoryControlAlarm.setup is called with this
	 * activity. Other keys fall through with no action, including the password written by the
	 * change password dialog.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Take the corresponding actions.
		
		// Default URL changed. Update the summary and notify the MainActivity.
		if(key.contentEquals(SettingKeys.DEFAULT_URL_EDITTEXT_PREFERENCE)) {
			// Set the default URL preference summary.
			this.setDefaultURLSummary();
			
			// Notify the MainActivity.
			MainActivity.defaultURLChanged();
		} else if(key.contentEquals(SettingKeys.COOKIES_CHECKBOX_PREFERENCE)) {
			// Remove the cookies.
			CookieManager.getInstance().removeAllCookie();
			// This branch runs whenever the cookies checkbox is toggled, whether it becomes
			// checked or unchecked. So every change clears all cookies, session cookies and
			// expired cookies from the shared CookieManager.
			CookieManager.getInstance().removeSessionCookie();
			CookieManager.getInstance().removeExpiredCookie();
		} else if(key.contentEquals(SettingKeys.MEMORY_CONTROL_LIST_PREFERENCE)) {
			// Configure the scheduled memory control interval edit text preference enabled state.
			this.configureMemoryControlPreferenceVisibility();
			
			// Set up the memory control.
			MemoryControlAlarm.setup(this);
		}
	}
	
	/**
	 * The super call opens a nested PreferenceScreen as a dialog, so that screen's dialog can be
	 * looked up afterwards in initializeActionBar. Returning false reports the click as unhandled,
	 * whatever the super result was.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Super.
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// If a preference screen was selected, initialize the action bar. 
		if(preference instanceof PreferenceScreen) {
	        this.initializeActionBar((PreferenceScreen)preference);
		}
		
		return false;
	}
	
	/**
	 * Initialize the action bar.
	 * Enables the "Home" button for Android API levels greater than 16.
	 */
    private void initializeActionBar(PreferenceScreen preferenceScreen) {
        // getDialog is null when the screen was not shown as a dialog, and in that case nothing is
        // wired.
        final Dialog dialog = preferenceScreen.getDialog();

        if(dialog != null) {
        	// Enable up navigation on API levels greater than 16.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            	// The up arrow is enabled only on API 17 and above. On older releases only the
            	// click listener below is attached, to whichever home view can be found.
            	dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Close the dialog on up navigation click.
            OnClickListener onClickListener= new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismiss the dialog.
					dialog.dismiss();
				}
			};
            
            // android.R.id.home is the platform home icon. The view that contains it differs
            // between action bar layouts, which is why the cases below exist.
            View view= dialog.findViewById(android.R.id.home);
            
            // Handle the retrieved view.
            if(view != null) {
            	// Attach the listener to the enclosing layout if the home view sits in a FrameLayout,
            	// otherwise to the view itself.
            	ViewParent parent= view.getParent();
                // When the icon sits in a FrameLayout whose parent is a LinearLayout, the listener
                // goes on that LinearLayout, so the whole up area closes the dialog and not only
                // the icon. With any other grandparent, the FrameLayout takes the listener.
                if(parent instanceof FrameLayout) {
                	ViewGroup viewGroup= (ViewGroup)(parent.getParent());
                	
                	if(viewGroup instanceof LinearLayout) {
                		viewGroup.setOnClickListener(onClickListener);
                	} else {
                		((FrameLayout)parent).setOnClickListener(onClickListener);
                	}
                } else {
                	// The home view has no FrameLayout parent, so it takes the click itself.
                	view.setOnClickListener(onClickListener);
                }
            } else {
            	// Try to find out the view containing the back button.
            	view= this.getHomeButton(dialog);
            	
            	// Handle the retrieved view.
            	if(view != null) {
            		// Fallback for layouts where android.R.id.home is not found. If getHomeButton
            		// also returns null, no up click handler is attached.
            		view.setOnClickListener(onClickListener);
            	}
            }
        }
    }

    /*
     * Retrieve the "Home" button from the {@link Dialog}
     */
    private View getHomeButton(Dialog dialog) {
        // Looks up the platform action_bar container by resource name at run time and takes its
        // second child as the home button. Any exception along the way is caught and logged, for
        // example a missing container leaving viewGroup null, and null is then returned.
        View home= null;

        try {
        	// Get the action bar container.
        	ViewGroup viewGroup= dialog.getWindow().getDecorView().findViewById(getResources().getIdentifier("action_bar", "id", "android"));
        	
        	// Get the action bar home button.
        	home= viewGroup.getChildAt(1);
        } catch(Exception e) {
        	e.printStackTrace();
        }

        return home;
    }
	
	/**
	 * Load the preferences.
	 */
	private void loadElements() {
		// Preference screens.
		this.webPreferenceScreen= (PreferenceScreen)this.findPreference(SettingKeys.WEB_PREFERENCE_SCREEN);
		// Each cast assumes that the element declared under this key in the preferences XML has
		// the matching type. A key missing from the XML leaves its field null, and the helpers
		// called from onResume dereference several of these fields.
		this.advancedPreferenceScreen= (PreferenceScreen)this.findPreference(SettingKeys.ADVANCED_PREFERENCE_SCREEN);
		this.appAutostartPreferenceScreen= (PreferenceScreen)this.findPreference(SettingKeys.APP_AUTOSTART_PREFERENCE_SCREEN);
		this.memoryPreferenceScreen= (PreferenceScreen)this.findPreference(SettingKeys.MEMORY_PREFERENCE_SCREEN);
		this.informationPreferenceScreen= (PreferenceScreen)this.findPreference(SettingKeys.INFORMATION_PREFERENCE_SCREEN);
		
		// Preference categories.
		this.memoryControlPreferenceCategory= (PreferenceCategory)this.findPreference(SettingKeys.MEMORY_CONTROL_PREFERENCE_CATEGORY);
		this.appInfoPreferenceCategory= (PreferenceCategory)this.findPreference(SettingKeys.APP_INFO_PREFERENCE_CATEGORY);
		this.contactSupportPreferenceCategory= (PreferenceCategory)this.findPreference(SettingKeys.CONTACT_SUPPORT_PREFERENCE_CATEGORY);
		
		// Preferences.
		this.passwordPreference= this.findPreference(SettingKeys.PASSWORD_PREFERENCE);
		this.deleteCachePreference= this.findPreference(SettingKeys.DELETE_CACHE_PREFERENCE);
		this.appVersionPreference= this.findPreference(SettingKeys.APP_VERSION_PREFERENCE);
		this.copyrightPreference= this.findPreference(SettingKeys.COPYRIGHT_PREFERENCE);
		this.privacyPolicyPreference= this.findPreference(SettingKeys.PRIVACY_POLICY_PREFERENCE);
		this.homepageSupportPreference= this.findPreference(SettingKeys.HOMEPAGE_SUPPORT_PREFERENCE);
		this.emailSupportPreference= this.findPreference(SettingKeys.EMAIL_SUPPORT_PREFERENCE);
		this.telephoneSupportPreference= this.findPreference(SettingKeys.TELEPHONE_SUPPORT_PREFERENCE);
		this.backPreference= this.findPreference(SettingKeys.BACK_PREFERENCE);
		
		// List preferences.
		this.backKeyListPreference= (ListPreference)this.findPreference(SettingKeys.BACK_KEY_LIST_PREFERENCE);
		this.memoryControlListPreference= (ListPreference)this.findPreference(SettingKeys.MEMORY_CONTROL_LIST_PREFERENCE);
		
		// Check box preferences.
		this.insecureSSLCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.INSECURE_SSL_CHECKBOX_PREFERENCE);
		this.zoomCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.ZOOM_CHECKBOX_PREFERENCE);
		this.javascriptCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.JAVASCRIPT_CHECKBOX_PREFERENCE);
		this.cookiesCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.COOKIES_CHECKBOX_PREFERENCE);
		this.appAutostartCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.APP_AUTOSTART_CHECKBOX_PREFERENCE);
		this.fullscreenCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.FULLSCREEN_CHECKBOX_PREFERENCE);
		this.keepDisplayOnCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.KEEP_DISPLAY_ON_CHECKBOX_PREFERENCE);
		this.hardwareAccelerationCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.HARDWARE_ACCELERATION_CHECKBOX_PREFERENCE);
		this.reloadOnStartCheckBoxPreference= (CheckBoxPreference)this.findPreference(SettingKeys.RELOAD_ON_START_CHECKBOX_PREFERENCE);
		
		// Edit text preferences.
		this.defaultURLEditTextPreference= (EditTextPreference)this.findPreference(SettingKeys.DEFAULT_URL_EDITTEXT_PREFERENCE);
		this.appAutostartDelayEditTextPreference= (EditTextPreference)this.findPreference(SettingKeys.APP_AUTOSTART_DELAY_EDITTEXT_PREFERENCE);
		this.autohideEditTextPreference= (EditTextPreference)this.findPreference(SettingKeys.AUTOHIDE_EDITTEXT_PREFERENCE);
		this.scheduledMemoryControlIntervalEditTextPreference= (EditTextPreference)this.findPreference(SettingKeys.SCHEDULED_MEMORY_CONTROL_INTERVAL_EDITTEXT_PREFERENCE);
	}
	
	/**
	 * Create and show the desired dialog.
	 */
	private void createAndShowDialog(int ID) {
		// Create the dialog.
		Dialog dialog= this.createDialog(ID);

		// Show the dialog.
		if(dialog != null) {
			// createDialog returns null for an unknown ID, and that case is skipped here. A new
			// dialog is built on every call, so text typed into one opening never carries over to
			// the next.
			dialog.show();
		}
	}
	
	/**
	 * Create the dialog specified with the passed dialog identifier.
	 * 
	 * @param ID the dialog identifier.
	 * @return the dialog.
	 */
	private Dialog createDialog(int ID) {
		// Get a reference to the dialog builder.
		AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
		
		// Get the layout inflater service.
		LayoutInflater layoutInflater= (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// The dialog to be returned.
		AlertDialog dialog= null;
		
		// Used for getting elements from the dialog views.
		View view= null;
		
		// Depending on the dialog ID, create the specific dialog.
		switch(ID) {
		// The three fields are captured as finals, so the OK listener reads their text when the
		// button is pressed, not when the dialog is built.
		case DIALOG_CHANGE_PASSWORD:
			// Inflate the correct layout.
			view= layoutInflater.inflate(R.layout.change_password_dialog, null);
			
			// Retrieve the EditText elements from the dialog.
			final EditText changePasswordCurrentEditText= view.findViewById(R.id.changePasswordCurrentEditText);
			final EditText changePasswordNewEditText= view.findViewById(R.id.changePasswordNewEditText);
			final EditText changePasswordRepeatEditText= view.findViewById(R.id.changePasswordRepeatEditText);
			
			// Set the dialog's view.
			alertDialogBuilder.setView(view);
			
			// Set the "Cancel" button.
			alertDialogBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Dismiss the dialog.
					dialog.dismiss();
				}
			});
			
			// Set the "OK" button.
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // The checks run in order: first the entered current password, then whether the
                // new and repeated entries are equal. The password is replaced only when both
                // pass, and each failure shows its own toast and leaves the stored value
                // unchanged. Example: with "1234" stored, current "1234", new "abcd" and repeat
                // "abcd", the stored value becomes "abcd". With repeat "abce" instead, the
                // changePasswordNewFail toast shows and "1234" is kept. The dialog closes after
                // either button press, so a failed attempt means opening it again from the
                // preference.
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Get the saved password.
                	String currentPassword= sharedPreferences.getString(SettingKeys.PASSWORD_PREFERENCE, "");
                	
                	// Get the new password.
                	String newPassword= changePasswordNewEditText.getText().toString();
                	
                	// Compare the entered current password, also accepting the master password.
                	if(changePasswordCurrentEditText.getText().toString().contentEquals(currentPassword) || changePasswordCurrentEditText.getText().toString().contentEquals("MASTER_PASSWORD_PLACEHOLDER")) {
                    	// Compare the new password.
                    	if(newPassword.contentEquals(changePasswordRepeatEditText.getText().toString())) {
                    		// Set the new password.
                    		SharedPreferences.Editor editor= sharedPreferences.edit();
                    		editor.putString(SettingKeys.PASSWORD_PREFERENCE, newPassword);
                    		// commit writes synchronously, so the new value is in place before the
                    		// toast appears. The change listener receives the password key but has
                    		// no branch for it.
                    		editor.commit();
                    		
    	        			Toast.makeText(SettingActivity.this, R.string.changePasswordSuccess, Toast.LENGTH_SHORT).show();
                    	} else {
    	        			Toast.makeText(SettingActivity.this, R.string.changePasswordNewFail, Toast.LENGTH_SHORT).show();
                    	}
                	} else {
	        			Toast.makeText(SettingActivity.this, R.string.changePasswordCurrentFail, Toast.LENGTH_SHORT).show();
                	}
                }
			});
			
			// Create the dialog.
			dialog= alertDialogBuilder.create();
			
			break;
		// Confirming calls MainActivity.defaultURLChanged, the same notification sent when the
		// default URL changes, and then finishes this activity. Cancelling only dismisses the
		// dialog.
		case DIALOG_DELETE_CACHE:
			// Set the dialog's title.
			alertDialogBuilder.setTitle(R.string.deleteCacheDialogTitle);
			
			// Set the dialog's message.
			alertDialogBuilder.setMessage(R.string.deleteCacheDialogMessage);
			
			// Set the "OK" button for the dialog.
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Notify the MainActivity.
                	MainActivity.defaultURLChanged();
                	
                	// Dismiss the dialog.
                    dialog.dismiss();
                    
                    // End this activity.
                    SettingActivity.this.finish();
                }
			});
			
			// Set the "Cancel" button for the dialog.
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
                	// Dismiss the dialog.
                    dialog.dismiss();
				}
			});
			
			// Create the dialog.
			dialog= alertDialogBuilder.create();
			
			break;
		// Unknown IDs leave dialog null, and createAndShowDialog checks for that before showing
		// anything.
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Configure the default URL preference summary.
	 */
	private void setDefaultURLSummary() {
		// With a stored URL value v, the summary reads the prefix string, then one space, then v.
		// This is called both from onResume and from the change listener, so the summary follows
		// an edit immediately.
		String newSummary= this.sharedPreferences.getString(SettingKeys.DEFAULT_URL_EDITTEXT_PREFERENCE, "");
		this.defaultURLEditTextPreference.setSummary(this.getString(R.string.defaultURLPreferenceSummaryPrefix) + " " + newSummary);
	}

	/**
	 * Configure the password preference functionality.
	 */
	private void configurePasswordPreference() {
		// Returning true marks the click as handled, so only the dialog opens.
		this.passwordPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Create and show the change password dialog.
				SettingActivity.this.createAndShowDialog(DIALOG_CHANGE_PASSWORD);
				
				return true;
			}
		});
	}
	
	/**
	 * Configure the hardware acceleration preference visibility.
	 */
	private void configureHardwareAccelerationPreferenceVisibility() {
		// Remove the preference on Android versions lower than 3.0 (Honeycomb, API level 11).
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Runs on every resume. On API levels below 11 the checkbox is removed from the
			// advanced screen; on later levels it stays.
			this.advancedPreferenceScreen.removePreference(this.hardwareAccelerationCheckBoxPreference);
		}
	}

	/**
	 * Configure the delete cache preference functionality.
	 */
	private void configureDeleteCachePreference() {
		this.deleteCachePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Create and show the delete cache dialog.
				SettingActivity.this.createAndShowDialog(DIALOG_DELETE_CACHE);
				
				return true;
			}
		});
	}
	
	/**
	 * Configure the scheduled memory control interval edit text preference enabled state.
	 */
	private void configureMemoryControlPreferenceVisibility() {
		// Enable/disable the scheduled memory control interval edit text preference.
		if(this.memoryControlListPreference.getValue().contentEquals(this.getString(R.string.memoryControlPreferenceValueScheduled))) {
			// The interval can only be edited while the memory control list holds the scheduled
			// value from resources. Any other value greys the interval out, and disabling it does
			// not change the interval already stored.
			this.scheduledMemoryControlIntervalEditTextPreference.setEnabled(true);
		} else {
			this.scheduledMemoryControlIntervalEditTextPreference.setEnabled(false);
		}
	}

	/**
	 * Configure the app version preference summary.
	 */
	private void configureAppVersionPreference() {
		String versionText= null;
		// -1 marks a version code that could not be read. Together with a null versionText, it
		// stops the summary from being set when getPackageInfo throws.
		int versionCode= -1;
		
		// Get the version from the app itself.
		try {
			// Version text.
			versionText= this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

			// Version code.
			versionCode= this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set the app's summary, if version text as well as the version code are available.
		if(versionText != null && versionCode != -1) {
			// Example: versionName 2.1 and versionCode 14 give the summary "2.1 - 14". If the
			// lookup failed, the summary from the XML stays as it was.
			this.appVersionPreference.setSummary(versionText + " - " + versionCode);
		}
	}
	
	/**
	 * Configure the privacy policy preference functionality.
	 */
	private void configurePrivacyPolicyPreference() {
		// The URL comes from a string resource and is opened with ACTION_VIEW by whichever app
		// handles it. The settings activity then finishes, so it is not shown again on return.
		this.privacyPolicyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Actual URL.
				String url = SettingActivity.this.getString(R.string.privacyPolicyURL);

				// Open the url.
				Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				SettingActivity.this.startActivity(intent);
				
				// End this activity.
				SettingActivity.this.finish();
				
				return true;
			}
		});
	}
	
	/**
	 * Configure the company's home page support preference functionality.
	 */
	private void configureHomepageSupportPreference() {
		// Same flow as the privacy policy entry, but using the support home page URL resource.
		this.homepageSupportPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Actual URL.
				String url = SettingActivity.this.getString(R.string.homepageSupportURL);

				// Open the url.
				Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				SettingActivity.this.startActivity(intent);
				
				// End this activity.
				SettingActivity.this.finish();
				
				return true;
			}
		});
	}	
	
	/**
	 * Configure the back preference functionality.
	 */
	private void configureBackPreference() {
		// An in-list way to leave settings. Values already stored by the preference elements stay
		// as they are.
		this.backPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// End this activity.
				SettingActivity.this.finish();
				
				return true;
			}
		});
	}
			
}
