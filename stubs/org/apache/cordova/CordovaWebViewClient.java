/*
 * Replacement for Cordova's CordovaWebViewClient (Crosswalk flavour): the resource client that
 * the renderer asks about SSL errors. The base refuses the certificate.
 */
package org.apache.cordova;

import android.net.http.SslError;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkView;

public class CordovaWebViewClient {

	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
	}

	public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
		callback.onReceiveValue(false);
	}
}
