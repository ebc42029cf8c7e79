/*
 * Replacement for Cordova's Config: Cordova reads res/xml/config.xml here. This app ships no
 * config.xml, so there is nothing to read.
 */
package org.apache.cordova;

import android.app.Activity;

public class Config {

	public static void init(Activity action) {
	}
}
