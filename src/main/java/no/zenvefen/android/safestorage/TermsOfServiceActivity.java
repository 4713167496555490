/*
 * Shows the terms page from a string resource in a WebView that keeps followed links inside
 * itself, and closes only after the user ticks the checkbox and presses continue, recording
 * acceptance through mApplication.
 */
package no.zenvefen.android.safestorage;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.comoyo.capture.R;

public class TermsOfServiceActivity extends SLActivity {

	private final static String TAG = "TermsOfServiceActivity";

	private WebView mWebView;

	private CheckBox mCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.terms_of_service);
		
		mWebView = (WebView) findViewById(R.id.tos_content);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading " + url);
				// Loads the link inside this WebView, once, so the user stays on the terms screen;
				// the back key then walks its history.
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.loadUrl(getString(R.string.tos_url));

		mCheckBox = (CheckBox) findViewById(R.id.tos_checkbox);
		
		Button button = (Button) findViewById(R.id.tos_continue_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing continue with the box unticked does nothing, so the screen stays open
				// until acceptance is recorded.
				if (mCheckBox.isChecked()) {
					mApplication.setTosAccepted();
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView's page history first, and only when no history remains does the
		// superclass handle the key.
		if (mWebView == null || !mWebView.canGoBack()) {
			super.onBackPressed();
		} else {
			mWebView.goBack();
		}
	}
}
