/*
 * Stand-in for Crosswalk's XWalkView, the web renderer under KiBroActivity's Cordova.
 * Crosswalk is not served by any registry; this plain view fetches and draws nothing:
 * load() records the URL and reports the load's start and stop to the UI client.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkView extends FrameLayout {

	private final XWalkViewBridge bridge;
	private XWalkUIClient uiClient;
	private String url;

	public XWalkView(Context context) {
		super(context);
		bridge = new XWalkViewBridge(context);
	}

	// Not public: callers reach it by reflection.
	private XWalkViewBridge getBridge() {
		return bridge;
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	/**
	 * Unlike Crosswalk, which loads content when it is not null, this stub ignores content and
	 * runs both callbacks before load returns.
	 */
	public void load(String url, String content) {
		this.url = url;
		if (uiClient != null) {
			uiClient.onPageLoadStarted(this, url);
			uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
		}
	}

	public String getUrl() {
		return url;
	}

	public void clearCache(boolean includeDiskFiles) {
		// The stand-in keeps no cache.
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The stand-in opens no picker of its own.
	}
}
