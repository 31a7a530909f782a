/*
 * Download step that fetches the report type definition through `Downloader.downloadReportType`
 * with the sync data, tracking progress in the report type version field.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Downloader;

public class DownloadReportType extends Download {

	public DownloadReportType(SyncReportType _reportType) {
		super(_reportType);
	}

	@Override
	public void download(Context context, SyncData syncData) throws Exception {
		Downloader d = new Downloader(context);
		
		// The error is counted before it is rethrown, so both the error map and the caller see the
		// failure.
		try {
			d.downloadReportType(reportType, syncData);
		} catch (Exception e) {
			addErrors(e);
			throw e;
		}
		
	}

	@Override
	public void updateVersion(SyncReportType t) {
		// `t` must be non-null; only `unUpdateVersion` checks for null.
		t.setReportTypeVersion(reportType.getReportTypeVersion());
	}

	@Override
	public void unUpdateVersion(SyncReportType t) {
		if (t != null) {
			reportType.setReportTypeVersion(t.getReportTypeVersion());
		}
	}

	/**
	 * The id is turned into text by string concatenation, so an id of 42 becomes "42".
	 */
	@Override
	public void forceRefresh(AppOrderApplication appOrderApplication) {
		appOrderApplication.forceReportTypeRefresh(getReportType().getId() + "");
	}
}
