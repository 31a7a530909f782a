package com.selriria.library.activity.detail;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;

/**
 * Root screen of a report created as a wizard. When started (extra "reason"="start") it opens the
 * first step that is not skipped; coming back it lists the steps like a DetailList.
 */
public class WizardRoot extends DetailList {

	@Override
	protected void onResume() {
		super.onResume();
		if (hasDetail() && getIntent().getStringExtra("reason") != null) {
			// The extra is removed first, so coming back here lists the steps instead of reopening
			// the first one.
			getIntent().removeExtra("reason");
			AppOrderApplication app = (AppOrderApplication) getApplication();
			for (DetailTypeWrapper dtw : core.getDetail().getDetails()) {
				// If every step is skipped, nothing opens and the list shows.
				if (!dtw.skip(this)) {
					app.getWorkingReportType().setCurrent(dtw);
					startActivityForResult(dtw.intent(this), DetailTypeWrapper.EDIT_DETAILS);
					return;
				}
			}
		}
	}
}
