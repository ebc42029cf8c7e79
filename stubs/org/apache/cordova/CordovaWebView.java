/*
 * Replacement for Cordova's CordovaWebView (Crosswalk flavour): the web view, an XWalkView,
 * with its clients and plugins. The renderer under it is the XWalkView stand-in.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;

import org.xwalk.core.XWalkView;

public class CordovaWebView extends XWalkView {

	public final PluginManager pluginManager = new PluginManager();

	private CordovaChromeClient chromeClient;

	public CordovaWebView(Context context) {
		super(context);
	}

	public void loadUrl(String url) {
		// The stand-in renderer runs no script, so a javascript: URL does nothing.
		if (!url.startsWith("javascript:")) {
			load(url, null);
		}
	}

	public void setWebViewClient(CordovaWebViewClient client) {
		// The stand-in renderer makes no SSL connections, so it never asks this client.
	}

	public void setWebChromeClient(CordovaChromeClient client) {
		chromeClient = client;
		setUIClient(client);
	}

	public CordovaChromeClient getWebChromeClient() {
		return chromeClient;
	}

	// Cordova tells the page of these through script events; the stand-in page runs no script.
	public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
	}

	public void handlePause(boolean keepRunning) {
	}

	public void handleDestroy() {
	}

	public void onNewIntent(Intent intent) {
		pluginManager.onNewIntent(intent);
	}
}
