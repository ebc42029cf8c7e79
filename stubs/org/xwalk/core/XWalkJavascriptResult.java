/*
 * Stand-in for Crosswalk's XWalkJavascriptResult: the renderer hands it with a page's JavaScript
 * dialog, and the answer goes back to the page through it.
 */
package org.xwalk.core;

public interface XWalkJavascriptResult {

	void confirm();

	void cancel();
}
