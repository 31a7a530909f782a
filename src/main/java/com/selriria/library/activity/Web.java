/*
 * A single web viewer screen. showWebPage covers the common case of a url plus a back mode, while
 * the other extras are set by callers directly. onCreate sets up the title bar, WebView settings
 * and a loading spinner, then starts the load. The WebViewClient hides the spinner and recomputes
 * the back control each time a page finishes. The back key walks the WebView history before
 * leaving the screen.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

/**
 * Shows a web page or a photo url. Extras: url; noTitleBar ("true" hides the action bar); zoom
 * (pinch zoom); photo (fit the image to the screen); subject (title); back ("back" shows the back
 * control whenever the page has history).
 */
public class Web extends AppCompatActivity {
	private static final String TAG = Web.class.toString();

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	private WebView mWebView;
	/**
	 * Set once from the "back" extra; updateBack combines it with the page history each time a
	 * page finishes.
	 */
	private boolean showBack = false;

	public static void showWebPage(Activity activity, String url, String back) {
		Intent intent = new Intent(activity, Web.class);
		intent.putExtra("url", url);
		intent.putExtra("back", back);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		Intent intent = getIntent();

		// Only the string "true" hides the bar; a boolean extra under that name is not read here.
		if ("true".equals(intent.getStringExtra("noTitleBar"))) {
			if (getSupportActionBar() != null) getSupportActionBar().hide();
		} else if (((AppOrderApplication) getApplication()).getReportType() != null) {
			fieldOfficerCore.styleActionBar(intent.getStringExtra("subject") != null ? intent.getStringExtra("subject") : "");
		} else {
			// before sign-in (forgot password) there is no report type to style from
			setTitle(intent.getStringExtra("subject") != null ? intent.getStringExtra("subject") : "");
		}
		showBack = "back".equals(intent.getStringExtra("back"));

		mWebView = (WebView) findViewById(R.id.mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		if (intent.getBooleanExtra("zoom", false)) {
			mWebView.getSettings().setBuiltInZoomControls(true);
			// Built-in zoom enables pinch, and turning off the display controls hides the
			// on-screen buttons, leaving pinch only.
			mWebView.getSettings().setDisplayZoomControls(false);
		}
		if (intent.getBooleanExtra("photo", false)) {
			// Overview mode together with a wide viewport scales the page out to its full width,
			// so a large image fits the screen.
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
		}
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.spinner).setVisibility(View.GONE);
				// Re-evaluated after every load, since canGoBack only becomes true once there is
				// history.
				updateBack();
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.goBack();
			}
		});

		// Shown before the load starts; onPageFinished hides it.
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		mWebView.loadUrl(intent.getStringExtra("url"));
	}

	private void updateBack() {
		// Visible only when the caller asked for "back" and there is history; on the first page
		// canGoBack is false, so the control stays hidden.
		findViewById(R.id.back).setVisibility(showBack && mWebView.canGoBack() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and leaves the screen only when there is none.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
