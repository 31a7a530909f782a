/*
 * Shows an RSS feed as a list and filters it with the search action. onCreate reads the feed URL
 * and an optional title from the intent, sets up the list and the action bar, then loads the feed
 * on a background thread and sets the adapter back on the UI thread. A search intent rebuilds the
 * list from the loaded feed. It keeps items whose title or description contains the query,
 * ignoring case, and shows the match count in a toast.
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
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.adapter.RssItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class RssManager extends AppCompatActivity {

	private static final String TAG = RssManager.class.toString() + ": ";
	private static final String GOOGLE_DOCS_URL = "https://docs.google.com/gview?embedded=true&url=";
	private static final String LINK = "<a href=\"%s\">%s</a>";
	private String url;
	private String url_base;
	private List<RSSItem> items;
	private StringBuilder sb;
	private RSSFeed feed;
	private ListView mListView;
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	private MenuItem searchMenuItem;
	private int found = 0;
	private String searchText = "";
	/**
	 * Intent extra keys read in onCreate. TITLE is optional; URL is always split in onCreate, so
	 * it has to be present.
	 */
	public final static String TITLE = "TITLE";
	public final static String URL = "URL";

	public RssManager() {
		items = new ArrayList<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
    	if (app.wasKilled(this)) return;

    	url = getIntent().getStringExtra(URL);

		setContentView(R.layout.plain_list);
		mListView = (ListView) findViewById(android.R.id.list);
		if (getIntent().getStringExtra(TITLE) != null) {
			fieldOfficerCore.styleActionBar(getIntent().getStringExtra(TITLE));
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String[] url_split = url.split("/");
		url_base = url_split[0]+"//"+url_split[2]+"/";

		getFeed(url);
	}

    /**
     * The network load runs off the UI thread, and the adapter is set through runOnUiThread. Any
     * failure is only logged, and the list then gets no adapter.
     */
    private RSSFeed getFeed(final String theUrl){
		Thread t = new Thread() {
		    public void run() {
			    try {
					RSSReader reader = new RSSReader();
		    	    feed = reader.load(theUrl);
		    	    runOnUiThread(new Runnable() {
		    	    	public void run() {
		    	    		mListView.setAdapter(new RssItemAdapter(RssManager.this, R.layout.rss_list_item, feed.getItems()));
		    	    	}
		    	    });
		    	} catch (Exception e) {
		    		Log.e("",TAG + e.toString());
		    	}
			}};
	    t.start();
	    return feed;
	}

	/**
	 * Returns "" for null so that contains() can run on items with a missing title or description.
	 */
	private String lcNotNull(String str){
		if (str == null) return "";
		else return str.toLowerCase();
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
	    // Back closes the screen through back(); every other key gets the default handling.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	        (keyCode == KeyEvent.KEYCODE_BACK))
	    {
	    	back();
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	private void back(){
		finish();
	}
	
	@Override
    public void onNewIntent(Intent intent){ 
		Log.i(TAG, "new intent");
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			this.searchText = intent.getStringExtra(SearchManager.QUERY);
			Log.i(TAG,searchText);
			// keeps the items whose title or description holds the text, as RssReader does
			items = new ArrayList<>();
			// Each search starts again from the whole feed, not from the previous matches. For
			// example, searching "rain" and then "snow" shows the snow items of the full feed.
			for (RSSItem item : feed.getItems()) {
				if (lcNotNull(item.getTitle()).contains(searchText.toLowerCase())
						|| lcNotNull(item.getDescription()).contains(searchText.toLowerCase())) items.add(item);
			}
			found = items.size();
			mListView.setAdapter(new RssItemAdapter(this, R.layout.rss_list_item, items));
			// Closes the search box after submission; searchMenuItem is set in
			// onCreateOptionsMenu.
			searchMenuItem.collapseActionView();
			Toast toast = Toast.makeText(this, found+" results", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		searchMenuItem = fieldOfficerCore.addSearchMenu(menu, searchText);
		return true;
	}
}
