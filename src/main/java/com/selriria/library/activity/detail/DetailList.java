package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;

/**
 * Lists the edit views of the current detail's children (outlines, roots, menu items, entries of
 * a Multiple). Children edited inline are read and written by the core through the detail.
 */
public class DetailList extends DetailActivity {
	private static final String TAG = DetailList.class.toString();

	protected LinearLayout listDetail;

	/**
	 * Sets a text view from another thread: msg.obj is the TextView, the "text" data its text.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			((TextView) msg.obj).setText(msg.getData().getString("text"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.list_detail);
		// This can be null when no layout was set, which is why onResume checks it.
		listDetail = (LinearLayout) findViewById(R.id.listDetail);
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Rebuilt on every resume, since child screens may have changed values, and before the core
	 * fills the inline views from the detail.
	 */
	@Override
	protected void onResume() {
		if (hasDetail() && listDetail != null) {
			showDetails();
		}
		super.onResume();
	}

	protected void showDetails() {
		// Cleared first so each resume does not add the views again.
		listDetail.removeAllViews();
		core.addDescription(this, listDetail);
		// Views appear in the order of getDetails, each child possibly giving several.
		for (DetailTypeWrapper dtw : core.getDetail().getDetails()) {
			for (View view : dtw.getViews(this)) {
				listDetail.addView(view);
			}
		}
	}
}
