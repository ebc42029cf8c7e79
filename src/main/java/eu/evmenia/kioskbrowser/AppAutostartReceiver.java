/*
 * Starts MainActivity after the device boots, but only when the autostart preference is on. It
 * does this by arming a one-shot alarm that fires after the delay preference, given in seconds.
 * When the preference is off, nothing is scheduled.
 */
package eu.evmenia.kioskbrowser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class AppAutostartReceiver extends BroadcastReceiver {

	//Boot completed
	@Override
	public void onReceive (Context context, Intent intent) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (defaultPrefs.getBoolean("autostartPref", false)) {
			//Preference: Delay in seconds
			String delay = defaultPrefs.getString("delayPref", "");
			int seconds = 0;
			
			// A missing or empty delay leaves seconds at 0, so the alarm fires at once.
			if (delay != null && delay.length() != 0) {
				// A delay that is not an integer makes valueOf throw NumberFormatException before
				// any alarm is set.
				seconds = Integer.valueOf(delay);
			}
			
			//Start MainActivity after the delay
			Intent startIntent = new Intent(context, MainActivity.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME counts from boot and does not wake the device. The 1000L keeps the
			// product in long, so a delay of "5" gives now + 5000 ms.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + seconds * 1000L, pending);
		}
	}
}
