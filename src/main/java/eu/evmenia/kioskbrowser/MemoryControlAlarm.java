/*
 * Runs a one-shot alarm that re-arms itself and clears the browser cache according to the
 * autocachePref mode. In scheduled mode each firing clears the cache, then reloads the default URL
 * if MainActivity is in front or sets its pending flag if not. Automatic mode does this only when
 * memory is low, and restarts the app instead of reloading. setup, called on each supported
 * MainActivity resume, cancels any pending alarm and arms a new one unless the mode is off; each
 * firing cancels and re-arms in turn.
 */
package eu.evmenia.kioskbrowser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.evmenia.kioskbrowser.utils.Utils;

public class MemoryControlAlarm extends BroadcastReceiver {

	@Override
	public void onReceive (Context context, Intent intent) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String memoryControlMode = defaultPrefs.getString("autocachePref", context.getString(R.string.memoryControlPreferenceValueDefault));
		
		if (memoryControlMode.contentEquals(context.getString(R.string.memoryControlPreferenceValueScheduled))) {
			//Clear cache
			Utils.deleteCache(context);
            				
			//Reload default url (if running)
			if (MainActivity.isInForeground()) {
				MainActivity.loadDefaultURL(context);
			}
			else {
				MainActivity.defaultURLChanged();
			}
		}
		else if (memoryControlMode.contentEquals(context.getString(R.string.memoryControlPreferenceValueAutomatic))) {
			if (Utils.isLowOnMemory(context)) {
				//Clear cache
				Utils.deleteCache(context);
				
				//Restart app (if running)
    			if (MainActivity.isInForeground()) {
            		Utils.restartApp(context);
    			}
    			else {
    				MainActivity.defaultURLChanged();
    			}
			}
		}
		
		//Cancel and set next alarm
		cancelAlarm(context);
		
		setNextAlarm(context);
    }
	
	private static void cancelAlarm (Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses the same request code 0 and the same component Intent as setNextAlarm, so this
        // PendingIntent matches the armed one and the cancel removes it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, MemoryControlAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
       	alarmManager.cancel(pending);
       	
       	pending.cancel();
	}
	
	private static void setNextAlarm (Context context) {
        long delayInMillis = getIntervalInMillis(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, MemoryControlAlarm.class), PendingIntent.FLAG_IMMUTABLE);

		// A one-shot RTC_WAKEUP alarm: it wakes the device at wall-clock now plus the interval,
		// and only the next onReceive or setup arms another.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInMillis, pending);
	}
	
	private static long getIntervalInMillis (Context context) {
		long delayInMillis = 0;
		
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String memoryControlMode = defaultPrefs.getString("autocachePref", context.getString(R.string.memoryControlPreferenceValueDefault));
		
		if (memoryControlMode.contentEquals(context.getString(R.string.memoryControlPreferenceValueScheduled))) {
			//Preference: Interval in minutes
			int defaultValue = Integer.valueOf(context.getString(R.string.scheduledMemoryControlIntervalPreferenceValueDefault));
			
			String intervalPref = defaultPrefs.getString("intervalPref", context.getString(R.string.scheduledMemoryControlIntervalPreferenceValueDefault));
			
			if (intervalPref == null || intervalPref.length() == 0) {
				// Minutes become milliseconds: 15 gives 15 * 60 * 1000L = 900,000 ms, and the long
				// literal makes the last multiplication long.
				delayInMillis = (defaultValue * 60 * 1000L);
			}
			else {
				int minutes = Integer.valueOf(intervalPref);
				
				delayInMillis = (minutes * 60 * 1000L);
			}
		}
		else if (memoryControlMode.contentEquals(context.getString(R.string.memoryControlPreferenceValueAutomatic))) {
			// The automatic-mode resource value is used directly as milliseconds; any other mode
			// leaves the delay at 0.
			delayInMillis = Integer.valueOf(context.getString(R.string.automaticMemoryControlInterval));
		}
		
		return delayInMillis;
	}
    
    public static void setup (Context context) {        
        //Cancel any possible old alarm
        cancelAlarm(context);
        
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
        
		if (!defaultPrefs.getString("autocachePref", context.getString(R.string.memoryControlPreferenceValueDefault)).contentEquals(context.getString(R.string.memoryControlPreferenceValueOff))) {
			//Set alarm for next check
			setNextAlarm(context);
		}
    }
}
