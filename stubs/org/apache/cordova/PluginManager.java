/*
 * Replacement for Cordova's PluginManager: it creates each plugin by its class name on first
 * use, keeps it, and hands new intents to the plugins it holds.
 */
package org.apache.cordova;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {

	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public CordovaPlugin getPlugin(String className) {
		CordovaPlugin plugin = plugins.get(className);
		if (plugin == null) {
			try {
				plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				return null;
			}
			plugins.put(className, plugin);
		}
		return plugin;
	}

	public void onNewIntent(Intent intent) {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onNewIntent(intent);
		}
	}
}
