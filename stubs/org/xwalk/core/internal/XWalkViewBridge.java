/*
 * Stand-in for Crosswalk's internal XWalkViewBridge: it holds the view's settings.
 */
package org.xwalk.core.internal;

import android.content.Context;
import android.webkit.WebSettings;

public class XWalkViewBridge {

	private final XWalkSettings settings;

	public XWalkViewBridge(Context context) {
		settings = new XWalkSettings(WebSettings.getDefaultUserAgent(context));
	}

	public XWalkSettings getSettings() {
		return settings;
	}
}
