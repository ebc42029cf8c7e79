/*
 * Central list of the string keys shared by the preferences XML, the findPreference lookups and
 * the SharedPreferences reads, so every part of the app uses one spelling of each key.
 */
package eu.evmenia.kioskbrowser.settings;

/**
 * Holds only constants. The values must match the android:key attributes in the preferences
 * resource, because SettingActivity casts each findPreference result to a specific type.
 */
public class SettingKeys {

	// Preference screens.
	public static final String WEB_PREFERENCE_SCREEN= "webPreferenceScreen";
	public static final String ADVANCED_PREFERENCE_SCREEN= "advancedPreferenceScreen";
	public static final String APP_AUTOSTART_PREFERENCE_SCREEN= "appAutostartPreferenceScreen";
	public static final String MEMORY_PREFERENCE_SCREEN= "memoryPreferenceScreen";
	public static final String INFORMATION_PREFERENCE_SCREEN= "informationPreferenceScreen";

	// Preference categories.
	public static final String MEMORY_CONTROL_PREFERENCE_CATEGORY= "memoryControlPreferenceCategory";
	public static final String APP_INFO_PREFERENCE_CATEGORY= "appInfoPreferenceCategory";
	public static final String CONTACT_SUPPORT_PREFERENCE_CATEGORY= "contactSupportPreferenceCategory";
	
	// Preferences.
	public static final String PASSWORD_PREFERENCE= "passPref";
	public static final String DELETE_CACHE_PREFERENCE= "cachePref";
	public static final String APP_VERSION_PREFERENCE= "appVersionPreference";
	public static final String COPYRIGHT_PREFERENCE= "copyrightPreference";
	public static final String PRIVACY_POLICY_PREFERENCE= "privacyPolicyPreference";
	public static final String HOMEPAGE_SUPPORT_PREFERENCE= "homepageSupportPreference";
	public static final String EMAIL_SUPPORT_PREFERENCE= "emailSupportPreference";
	public static final String TELEPHONE_SUPPORT_PREFERENCE= "telephoneSupportPreference";
	public static final String BACK_PREFERENCE= "backPreference";
	
	// Device support flag.
	public static final String DEVICE_SUPPORTED= "deviceSupported";

	// List preferences.
	public static final String BACK_KEY_LIST_PREFERENCE= "backKeyListPreference";
	/**
	 * The memory control list is stored under autocachePref. onSharedPreferenceChanged compares
	 * against this constant to update the interval field and call MemoryControlAlarm.setup.
	 */
	public static final String MEMORY_CONTROL_LIST_PREFERENCE= "autocachePref";

	// Check box preferences.
	public static final String INSECURE_SSL_CHECKBOX_PREFERENCE= "insecureSSLPref";
	public static final String ZOOM_CHECKBOX_PREFERENCE= "zoomPref";
	public static final String JAVASCRIPT_CHECKBOX_PREFERENCE= "javascriptCheckboxPreference";
	public static final String COOKIES_CHECKBOX_PREFERENCE= "cookiesCheckboxPreference";
	public static final String APP_AUTOSTART_CHECKBOX_PREFERENCE= "autostartPref";
	public static final String FULLSCREEN_CHECKBOX_PREFERENCE= "fullscreenPref";
	public static final String KEEP_DISPLAY_ON_CHECKBOX_PREFERENCE= "wakelockPref";
	public static final String HARDWARE_ACCELERATION_CHECKBOX_PREFERENCE= "hardwareAccelerationCheckboxPreference";
	public static final String RELOAD_ON_START_CHECKBOX_PREFERENCE= "reloadOnStartCheckboxPreference";
	
	// Edit text preferences.
	public static final String DEFAULT_URL_EDITTEXT_PREFERENCE= "ipPref";
	public static final String APP_AUTOSTART_DELAY_EDITTEXT_PREFERENCE= "delayPref";
	public static final String AUTOHIDE_EDITTEXT_PREFERENCE= "hidePref";
	public static final String SCHEDULED_MEMORY_CONTROL_INTERVAL_EDITTEXT_PREFERENCE= "intervalPref";
	
}
