/*
 * Stand-in for Crosswalk's XWalkUIClient: the callbacks the renderer makes for page loads and
 * JavaScript dialogs. The base class handles none of them.
 */
package org.xwalk.core;

public class XWalkUIClient {

	public enum LoadStatus { FINISHED, FAILED }

	public enum JavascriptMessageType { JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM }

	public XWalkUIClient(XWalkView view) {
	}

	public void onPageLoadStarted(XWalkView view, String url) {
	}

	public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
	}

	public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
			String message, String defaultValue, XWalkJavascriptResult result) {
		return false;
	}
}
