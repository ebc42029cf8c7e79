/*
 * Shows the progress bar while a page loads and hides it when loading ends. Each finished page's
 * URL is recorded in a static field. Certificate errors are settled by the insecure SSL
 * preference. The static last URL is shared by every instance and outlives the activity, so tests
 * reset it through setLastURL.
 */
package eu.evmenia.kioskbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import eu.evmenia.kioskbrowser.settings.SettingKeys;

public class CustomWebViewClient extends WebViewClient {

	//Last loaded URL
	private static String lastURL = null;
	
	private final Context context;
	private final ProgressBar progressBar;
	
	public CustomWebViewClient (Context context, WebView webView, ProgressBar progressBar) {
		this.context = context;
		this.progressBar = progressBar;
	}
	
	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		
		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPageFinished (WebView view, String url) {
		super.onPageFinished(view, url);
		
		progressBar.setVisibility(View.INVISIBLE);
		
		// Every finished load overwrites the static URL. It stays null until the first page
		// finishes.
		setLastURL(url);
	}
	
	/**
	 * The preference defaults to false, so unless it is set every certificate error cancels the
	 * load.
	 */
	@Override
	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
		//Preference: Insecure SSL
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingKeys.INSECURE_SSL_CHECKBOX_PREFERENCE, false)) {
			handler.proceed();
		}
		else {
			handler.cancel();
		}
	}
	
	/**
	 * May return null when no page has finished yet since the last reset.
	 */
	public static String getLastURL() {
		return lastURL;
	}
	
	public static void setLastURL (String url) {
		lastURL = url;
	}
}
