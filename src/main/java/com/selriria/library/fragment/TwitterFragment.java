/*
 * Shows recent tweets for a search string passed in the SEARCH argument. Each fetch runs on a new
 * background thread: it authenticates with application-only OAuth2 using consumer keys from string
 * resources, runs the search, then hands the results to the UI thread, where the list behind the
 * adapter is replaced. The fetching flag and the spinner mark a request in progress, and the
 * refresh menu item starts another fetch. The adapter inflates a fresh row per tweet and fills in
 * the avatar, name, linkified text and date.
 */
package com.selriria.library.fragment;

import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFragment extends Fragment {
	/**
	 * Argument key read in onCreateView; its value becomes the query text.
	 */
	public static final String SEARCH = "SEARCH";
	public static final String COLOR = "COLOR";
	public static final String ALPHA = "ALPHA";
	private static final String NO_TWEETS = "No recent tweets.";
	
	private static final String TAG = TwitterFragment.class.toString() + ": ";
	
	private String search;
	/**
	 * Starts empty so the adapter reports zero rows before the first search returns; after that it
	 * is only replaced whole, on the UI thread.
	 */
	private List<Status> tweets = new ArrayList<Status>();
	private boolean fetching = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.tweets, container, false);
		
		// The fragment must be created with arguments; this search string is reused for every
		// later fetch, including refreshes.
		this.search = getArguments().getString(SEARCH);
		
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		
		// Needed for onOptionsItemSelected to receive the refresh item.
		setHasOptionsMenu(true);

		getTweets(view);
		
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	    	case R.id.refresh:
				getTweets(getView());
	    		return true;
	        default:
	            return false;
	    }
	}
	
	private void getTweets(final View view) {
		// Set before the thread starts so that setMenuVisibility does not hide the spinner while
		// the request is running.
		fetching = true;
		view.findViewById(R.id.spinner).setVisibility(View.VISIBLE);

		new Thread(){
			public void run() {
				try{
					   ConfigurationBuilder builder = new ConfigurationBuilder();
			            builder.setUseSSL(true);
			            builder.setApplicationOnlyAuthEnabled(true);
			            Twitter twitter = new TwitterFactory(builder.build()).getInstance();
			        twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
			         
			         // Fetches the bearer token for the app-only auth enabled on the builder; it
			         // has to come before the search call.
			         twitter.getOAuth2Token();
			        
			         
			         String formedSearch = String.format(search);
			         Query query = new Query(formedSearch);
			         QueryResult result;

			         result = twitter.search(query);
			         // Replaces the list on the UI thread, ahead of the adapter being told in finally.
			         final List<Status> found = result.getTweets();
			         getActivity().runOnUiThread(new Runnable() {
			             @Override
			             public void run() {
			                 tweets = found;
			             }
			         });

				} catch (Exception e) {
					// Any failure, such as an auth or network error, is only logged; finally still
					// hides the spinner, and tweets keeps its previous contents.
					Log.e("", TAG + e.toString());
				} finally {
					fetching = false;

					// getActivity is null once the fragment is detached, and then no UI update is
					// posted.
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								view.findViewById(R.id.spinner).setVisibility(View.GONE);
								// The empty message shows for a null or zero-size list, for
								// example when a search returns 0 tweets.
								view.findViewById(R.id.emptyList).setVisibility(tweets == null || tweets.size() == 0 ? View.VISIBLE : View.GONE);
							}
						});
					}
				}

			};
		}.start();
	}
	
	/**
	 * Reads the tweets field on every call, so replacing the list and calling notifyDataSetChanged
	 * is enough to refresh the screen.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return tweets.size();
		}

		@Override
		public Object getItem(int position) {
			return tweets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row shares id 0; nothing here looks rows up by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so a new row is inflated for every call.
			View view = View.inflate(getActivity(), R.layout.tweet, null);
			Status status = tweets.get(position);
						
			ImageView image = (ImageView) view.findViewById(R.id.icon);

			((AppOrderApplication) getActivity().getApplication()).getDrawableManager()
					.fetchDrawableOnThread(status.getUser().getProfileImageURL(),	image, false);

			((TextView) view.findViewById(R.id.name)).setText(status.getUser()
					.getName());

			TextView textView = ((TextView) view.findViewById(R.id.text));
			textView.setText(status.getText());
			// Linkify.ALL makes web URLs, emails, phone numbers and map addresses in the tweet
			// text clickable.
			Linkify.addLinks(textView, Linkify.ALL);  

			((TextView) view.findViewById(R.id.date)).setText(status.getCreatedAt().toString());
			return view;
		}
	};
	
	@Override
	public void setMenuVisibility(boolean visible){
		super.setMenuVisibility(visible);
		// When the tab becomes visible and no fetch is running, the spinner is hidden.
		if(visible && !fetching && getView() != null)
			getView().findViewById(R.id.spinner).setVisibility(View.GONE);	
	}
}
