/*
 * Shows one web page in a WebView that is configured before it loads the url given through setUrl,
 * with optional watermark, fit-to-width and background colour. A custom client handles navigation.
 * Links with certain schemes or host prefixes go to other apps as ACTION_VIEW intents, and every
 * other link loads in place with the spinner shown. showSpinner and hideSpinner keep the spinner,
 * the back button and the fetching flag in step, and a finished page or an error hides the
 * spinner. JavaScript alerts are confirmed without being shown.
 */
package com.selriria.library.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.common.FieldOfficerCore;

public class WebFragment extends Fragment{
	/**
	 * Must be set through setUrl before onCreateView, which loads it once.
	 */
	protected String url;
	
	private final String TAG = WebFragment.class.toString();

	protected WebView mWebView;
	View view;
	
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore((AppCompatActivity) getActivity());
	
	/**
	 * A drawable resource id; zero or below leaves the watermark image hidden.
	 */
	protected int watermark = -1;
	protected boolean fitPage = false;
	/**
	 * When true the WebView keeps its own background instead of the core's colour.
	 */
	protected boolean transparent = false;

	/**
	 * True from showSpinner until hideSpinner, so it tracks whether a page load is under way.
	 */
	private boolean fetching = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		view = inflater.inflate(R.layout.web_view, container, false);

		ImageView image = (ImageView) view.findViewById(R.id.image);

		mWebView = (WebView) view.findViewById(R.id.mWebView);

		if (!transparent)
			mWebView.setBackgroundColor(fieldOfficerCore.getBackgroundColor(getActivity()));

		if (watermark > 0) {
			image.setImageResource(watermark);
			image.setVisibility(View.VISIBLE);
		}

		// Overview mode together with a wide viewport zooms the page out so its full width fits
		// the screen.
		if (fitPage) {
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
		}
				
		fieldOfficerCore.setBackgroundColor(getActivity(), view);
		
		// Limits the app cache to 8 MiB, that is 1024*1024*8 = 8,388,608 bytes.
		mWebView.getSettings().setAppCacheMaxSize(1024*1024*8);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings();
		setWebChromeClient();
		setWebViewClient(view);

		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.goBack();
			}
		});
		
		
		mWebView.requestFocus(View.FOCUS_DOWN);
		// On touch down or up, asks for focus if the WebView lacks it; returning false still lets
		// the WebView handle the touch itself.
		mWebView.setOnTouchListener(new View.OnTouchListener(){
			  @Override
              public boolean onTouch(View v, MotionEvent event)
              {
                      switch (event.getAction())
                      {
                          case MotionEvent.ACTION_DOWN:
                          case MotionEvent.ACTION_UP:
                              if (!v.hasFocus())
                              {
                                  v.requestFocus();
                              }
                              break;
                      }
                      return false;
              }
			});
		
		// showSpinner reaches the layout through myGetView, so view must already be assigned, as
		// it is above.
		showSpinner();
		mWebView.loadUrl(url);

		return view;
	}
	
	private View myGetView(){
		return view;
	}
	
	private void setWebViewClient(final View view) {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mailto:")
						|| url.startsWith("geo:")
						|| url.startsWith("tel:")
						|| url.startsWith("https://mobile.twitter")
						|| url.startsWith("https://twitter")
						|| url.startsWith("http://twitter")
						|| url.startsWith("https://www.mobile.twitter")
						|| url.startsWith("http://www.twitter")
						|| url.startsWith("https://maps.google")
						|| url.startsWith("http://maps.google")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					showSpinner();
					view.loadUrl(url);
				}
				// Returning true in both branches tells the WebView this client has handled the
				// url.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideSpinner();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Clears the spinner and shows the error description in a short toast.
				hideSpinner();
				Toast.makeText(getActivity(), "Error: " + description, Toast.LENGTH_SHORT).show();
			}
		});

	}
	
	private void showSpinner(){
		myGetView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		// The back button is visible only while the WebView has history, checked again on each
		// show and hide.
		myGetView().findViewById(R.id.back).setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
		fetching = true;
	}
	
	private void hideSpinner(){
		myGetView().findViewById(R.id.spinner).setVisibility(View.GONE);
		myGetView().findViewById(R.id.back).setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
		fetching = false;
	}
	@Override
	public void setMenuVisibility(boolean visible){
		super.setMenuVisibility(visible);
		// When the page becomes visible with no load running, the spinner and back button are
		// refreshed; view is null until onCreateView has run.
		if(visible && !fetching && view != null)
			hideSpinner();	
	}

	private void setWebChromeClient() {
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Confirming at once and returning true suppresses page alerts without blocking the page.
				result.confirm();
				return true;
			}
		});
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFitPage(boolean fitPage) {
		this.fitPage = fitPage;
	}
}
