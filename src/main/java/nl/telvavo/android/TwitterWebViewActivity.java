/*
 * Shows a scanned link in a full-screen WebView with its header and footer hidden, but only when
 * the link is an http or https address on twitter.com under /intent or on youtube.com under
 * /watch. Any other message leaves the view empty. onCreate reads the "message" extra, checks it
 * with hasHostAndPath, then loads it, and later link clicks stay in the same WebView.
 */
package nl.telvavo.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.Locale;

import nl.telvavo.mobile.android.R;

public class TwitterWebViewActivity extends Activity {
	/**
	 * Public static flag, set to true each time this activity is created and never reset in this
	 * class.
	 */
	public static boolean isResultsViewingCompleted = false;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		isResultsViewingCompleted = true;
		String message = getIntent().getStringExtra("message");
		Log.v("v_BarcodeScannerWebview_scanResult", "" + message);
		
		LinearLayout header = (LinearLayout) findViewById(R.id.webview_ll_header);
		header.setVisibility(View.GONE);
		LinearLayout footer = (LinearLayout) findViewById(R.id.webview_ll_footer);
		footer.setVisibility(View.GONE);

	    webView = (WebView) findViewById(R.id.webview_wv);
		
		// keep navigation inside this WebView
		webView.setWebViewClient(new WebViewClient() {
			// Returning true after loading the URL in this view keeps followed links from going to
			// an outside browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String customurl) {
				view.loadUrl(customurl);
				return true;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);

		String loadUrlStr = "";
		if (hasHostAndPath(message, "twitter.com", "/intent")){
			loadUrlStr = message;
			Log.v("v_OptionsBarcodeScannerWebviewActivity_loadUrlStr", "" + loadUrlStr);
			webView.loadUrl(loadUrlStr);
		} else if (hasHostAndPath(message, "youtube.com", "/watch")){
			loadUrlStr = message;
			Log.v("v_OptionsBarcodeScannerWebviewActivity_loadUrlStr", "" + loadUrlStr);
			webView.loadUrl(loadUrlStr);
		}

	}

	/**
	 * A host passes if it equals the domain or ends with a dot plus the domain, so
	 * "mobile.twitter.com" passes and "eviltwitter.com" does not; the host is lowercased first,
	 * but the path check is case-sensitive.
	 */
	private static boolean hasHostAndPath(String url, String domain, String pathPrefix) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();
		if (scheme == null || host == null || path == null) {
			return false;
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return (host.equals(domain) || host.endsWith("." + domain)) && path.startsWith(pathPrefix);
	}
}
