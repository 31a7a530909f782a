/*
 * Shows an RSS feed as one HTML page in a WebView and filters it with the search action. onCreate
 * reads the feed URL and an optional title from the intent and configures the WebView. getFeed
 * then loads the feed on a background thread, stores its items and renders them with makeHtml.
 * makeHtml writes every item, or only those whose title or description contains the search text
 * (ignoring case), as a linked div and counts them in found. A search intent reruns makeHtml on
 * the stored items and reports that count. Links stay inside the WebView, and Back walks its
 * history before closing the screen.
 */
package com.selriria.library.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class RssReader extends AppCompatActivity {

	private static final String TAG = RssReader.class.toString() + ": ";
	private static final String GOOGLE_DOCS_URL = "https://docs.google.com/gview?embedded=true&url=";
	private static final String LINK = "<a href=\"%s\">%s</a>";
	private WebView mWebView;
	private String url;
	private String url_base;
	private List<RSSItem> items;
	private StringBuilder sb;
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	private MenuItem searchMenuItem;
	private int found = 0;
	private String searchText = "";
	public final static String TITLE = "TITLE";
	public final static String URL = "URL";

	public RssReader() {
		items = new ArrayList<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
    	if (app.wasKilled(this)) return;

    	url = getIntent().getStringExtra(URL);

		setContentView(R.layout.web_view);
		if (getIntent().getStringExtra(TITLE) != null) {
			fieldOfficerCore.styleActionBar(getIntent().getStringExtra(TITLE));
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mWebView = (WebView) findViewById(R.id.mWebView);
		// Turns on an application cache of 8*1024*1024 bytes (8 MB), file access and JavaScript
		// for the pages shown.
		mWebView.getSettings().setAppCacheMaxSize(8*1024*1024);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
		    // Returning true keeps every link in this WebView. A URL ending in .pdf is loaded
		    // behind the viewer prefix and any other URL directly. The spinner shows until
		    // onPageFinished hides it.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		    	
		    	if (url.endsWith(".pdf")) {
		    		view.loadUrl(GOOGLE_DOCS_URL + url);
		    	} else {
		    		view.loadUrl(url);
		    	}
		        return true;
		    }

		    public void onPageFinished(WebView view, String url) {
		    	findViewById(R.id.spinner).setVisibility(View.GONE);
		    }
		});

		String[] url_split = url.split("/");
		// Scheme and host with a trailing slash. makeHtml writes this as the page's BASE href, so
		// relative links in item descriptions resolve against the feed's site.
		url_base = url_split[0]+"//"+url_split[2]+"/";

		getFeed();
	}

	/**
	 * Loading the feed and building the HTML both run off the UI thread; only loadData runs on it.
	 * Failures are only logged, and then nothing is loaded.
	 */
	private void getFeed(){
		Thread t = new Thread() {
		    public void run() {
		    	try {
					RSSReader reader = new RSSReader();
			        RSSFeed feed = reader.load(url);
			        items = feed.getItems();
			        
					final String html = makeHtml();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					        // Percent-encodes the page for loadData. URLEncoder turns spaces into
					        // +, and these are changed back to spaces, while a literal + in the
					        // text stays encoded as %2B.
					        mWebView.loadData(URLEncoder.encode(html).replaceAll("\\+", " "), "text/html", null);
						}
					});
				} catch (Exception e) {
					Log.e("",TAG + e.toString());
				}
		    }
		};
	    t.start();
	}
	
	/**
	 * Resets found and rebuilds the whole page from items on each call. With null or blank search
	 * text, 12 items give found 12. A search for "Rain" keeps only items whose lower-cased title
	 * or description contains "rain".
	 */
	private String makeHtml(){
		found = 0;
	    sb = new StringBuilder();
	    sb.append(String.format("<html><head><BASE href=\"%s\"></head><body>",url_base));
	    for (RSSItem item : items) {
	    	if ((searchText == null) || 
	    		(searchText.trim().equals(""))){
	    		addDiv(item, sb);
        	} else {
	    		String key = this.searchText.toLowerCase();
	    		if ((lcNotNull(item.getTitle()).contains(key)) ||
        		    (lcNotNull(item.getDescription()).contains(key))) {
	    			addDiv(item, sb);
        		}
	    	}
        }
	    sb.append("</body></html>");
	    return sb.toString();
	}
	
	private String lcNotNull(String str){
		if (str == null) return "";
		else return str.toLowerCase();
	}

	/**
	 * Increments found once for each item written, so the toast count matches the divs in the
	 * page. The description is appended as markup, so its HTML renders.
	 */
	private void addDiv(RSSItem item, StringBuilder sb){
		found++; 
    	sb.append("<div style=\"border-bottom-style:solid; border-bottom-width:1px; padding-top:10px;\">");
    	sb.append(String.format(LINK,item.getLink(),item.getTitle()));
    	sb.append(item.getDescription());
    	sb.append("</div>");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
        case android.R.id.home:
        	back();
            return true;
        default:
            return false;        
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	        (keyCode == KeyEvent.KEYCODE_BACK))
	    {
	    	back();
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Back and Up both step back in the WebView history first, closing the activity only when
	 * there is no earlier page.
	 */
	private void back(){
		if(mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		searchMenuItem = fieldOfficerCore.addSearchMenu(menu, searchText);
		return true;
	}
	
	@Override
    public void onNewIntent(Intent intent){ 
		Log.i(TAG, "new intent");
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchText = intent.getStringExtra(SearchManager.QUERY);
			Log.i(TAG,searchText);
		    // Rebuilds the page from the items stored by getFeed, on the UI thread this time, and
		    // the found value set by this call is what the toast shows.
		    String html = makeHtml();
	        mWebView.loadData(URLEncoder.encode(html).replaceAll("\\+", " "), "text/html", null);
		    
			searchMenuItem.collapseActionView();
			Toast toast = Toast.makeText(this, found+" results", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
