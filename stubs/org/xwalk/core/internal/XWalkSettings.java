/*
 * Stand-in for Crosswalk's internal XWalkSettings: it keeps what is set on it.
 */
package org.xwalk.core.internal;

/**
 * Only the user agent can be read back; the other settings are stored but never read, whereas
 * Crosswalk applies them to page rendering.
 */
public class XWalkSettings {

	private String userAgent;
	private boolean javaScriptEnabled;
	private boolean domStorageEnabled;
	private String appCachePath;
	private boolean appCacheEnabled;
	private boolean allowFileAccess;
	private boolean databaseEnabled;
	private int cacheMode;

	XWalkSettings(String defaultUserAgent) {
		userAgent = defaultUserAgent;
	}

	public String getUserAgentString() {
		return userAgent;
	}

	public void setUserAgentString(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setJavaScriptEnabled(boolean enabled) {
		javaScriptEnabled = enabled;
	}

	public void setDomStorageEnabled(boolean enabled) {
		domStorageEnabled = enabled;
	}

	public void setAppCachePath(String path) {
		appCachePath = path;
	}

	public void setAppCacheEnabled(boolean enabled) {
		appCacheEnabled = enabled;
	}

	public void setAllowFileAccess(boolean allow) {
		allowFileAccess = allow;
	}

	public void setDatabaseEnabled(boolean enabled) {
		databaseEnabled = enabled;
	}

	public void setCacheMode(int mode) {
		cacheMode = mode;
	}
}
