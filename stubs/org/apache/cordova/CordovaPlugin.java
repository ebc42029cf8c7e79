/*
 * Replacement for Cordova's CordovaPlugin: the base of a native plugin. By default it ignores
 * activity results and new intents.
 */
package org.apache.cordova;

import android.content.Intent;

public class CordovaPlugin {

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onNewIntent(Intent intent) {
	}
}
