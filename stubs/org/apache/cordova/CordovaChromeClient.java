/*
 * Replacement for Cordova's CordovaChromeClient (Crosswalk flavour): the UI client that opens
 * the file picker for a page and keeps the page's callback until the picked file comes back.
 */
package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class CordovaChromeClient extends XWalkUIClient {

	public static final int FILECHOOSER_RESULTCODE = 5173;

	private final CordovaInterface cordova;
	private ValueCallback<Uri> uploadMessage;

	public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
		super(view);
		this.cordova = cordova;
	}

	// Called by the renderer when a page opens a file chooser.
	public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
		uploadMessage = uploadFile;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(acceptType == null || acceptType.length() == 0 ? "*/*" : acceptType);
		cordova.getActivity().startActivityForResult(Intent.createChooser(intent, null), FILECHOOSER_RESULTCODE);
	}

	public ValueCallback<Uri> getValueCallback() {
		return uploadMessage;
	}
}
