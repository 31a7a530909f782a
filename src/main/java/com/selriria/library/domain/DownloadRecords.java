/*
 * Download step that fetches reports for its report type through `Downloader.downloadReports`,
 * tracking progress in the reports version field.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.selriria.library.utility.Downloader;

public class DownloadRecords extends Download {

	public DownloadRecords(SyncReportType _reportType) {
		super(_reportType);
	}

	@Override
	public void download(Context context, SyncData syncData) throws Exception {

		Downloader d = new Downloader(context);
		// The failure is recorded in `errors` and then rethrown, so the caller still sees it.
		try {
			d.downloadReports(reportType);	
			
		} catch (Exception e) {
			addErrors(e);
			throw e;
		} 
		
	}

	@Override
	public void updateVersion(SyncReportType t) {
		// Has no null check, so `t` must be non-null.
		t.setReportsVersion(reportType.getReportsVersion());
	}

	@Override
	public void unUpdateVersion(SyncReportType t) {
		// A null argument leaves the current version unchanged.
		if (t != null) {
			reportType.setReportsVersion(t.getReportsVersion());
		}
	}

}
