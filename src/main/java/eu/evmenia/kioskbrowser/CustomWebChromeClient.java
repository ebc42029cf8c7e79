/*
 * Answers a page's request for microphone or camera access. If the app already holds the matching
 * Android permission, the page gets every resource it asked for. Otherwise MainActivity asks the
 * user and settles the request by the user's answer. Requests for other resources fall through to
 * the WebChromeClient default.
 */
package eu.evmenia.kioskbrowser;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.Arrays;
import java.util.List;

public class CustomWebChromeClient extends WebChromeClient {

	private final Context context;
	private final MainActivity mainActivity;
	
	public CustomWebChromeClient (Context context, MainActivity mainActivity) {
		this.context = context;
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void onPermissionRequest (PermissionRequest request) {
		List<String> resources = Arrays.asList(request.getResources());
		
		// Audio is checked first. A request for both audio and video therefore checks only
		// RECORD_AUDIO, yet on success grants both resources.
		if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
			grantOrRequestPermission(request, Manifest.permission.RECORD_AUDIO, MainActivity.REQUEST_PERMISSIONS_AUDIO);
		}
		else if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
			grantOrRequestPermission(request, Manifest.permission.CAMERA, MainActivity.REQUEST_PERMISSIONS_VIDEO);
		}
		else {
			super.onPermissionRequest(request);
		}
	}
	
	private void grantOrRequestPermission (PermissionRequest request, String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			// Grants the whole resource list, not just the resource that was checked.
			request.grant(request.getResources());
		}
		else {
			//MainActivity grants or denies the request with the user's answer
			mainActivity.requestPermission(permission, requestCode, request);
		}
	}
}
