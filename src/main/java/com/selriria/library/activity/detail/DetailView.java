package com.selriria.library.activity.detail;

import android.view.View;

import com.selriria.library.detail.detail.DetailTypeWrapper;

/**
 * One inline detail on its own screen (a wizard step): the description and the detail's own
 * edit views.
 */
public class DetailView extends DetailList {

	@Override
	protected void showDetails() {
		// Cleared first, so repeated calls rebuild the rows instead of stacking copies. The
		// description goes above the detail's own views.
		listDetail.removeAllViews();
		core.addDescription(this, listDetail);
		DetailTypeWrapper detail = core.getDetail();
		for (View view : detail.getViews(this)) {
			listDetail.addView(view);
		}
	}
}
