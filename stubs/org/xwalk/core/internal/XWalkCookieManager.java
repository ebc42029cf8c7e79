/*
 * Stand-in for Crosswalk's internal XWalkCookieManager: it hands on to the platform's cookie store.
 */
package org.xwalk.core.internal;

import android.webkit.CookieManager;

public class XWalkCookieManager {

	public void removeAllCookie() {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
