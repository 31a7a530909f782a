/*
 * Abstract base for one sync download step tied to a `SyncReportType`. A subclass fetches data in
 * `download`, and `updateVersion` copies its version value onto another `SyncReportType`.
 * `unUpdateVersion` copies the value back from that object. Failures are counted by exception
 * message in `errors`.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.selriria.library.AppOrderApplication;

import java.util.HashMap;
import java.util.Map;

public abstract class Download {
	protected SyncReportType reportType;
	protected Map<String, Long> errors = new HashMap<String, Long>();
	
	public Download(SyncReportType reportType) {
		this.reportType = reportType;
	}
	
	public SyncReportType getReportType() {
		return reportType;
	}

	public void setReportType(SyncReportType reportType) {
		this.reportType = reportType;
	}

	public Map<String, Long> getErrors() {
		return errors;
	}
	public void setErrors(Map<String, Long> error) {
		this.errors = error;
	}

	/**
	 * Counts failures per message: two exceptions with message "timeout" give an entry "timeout"
	 * with count 2. `HashMap` accepts a null key, so exceptions without a message share one count.
	 */
	protected void addErrors(Exception e) {
		if (errors.containsKey(e.getMessage())) {
			errors.put(e.getMessage(), errors.get(e.getMessage()) + 1);
		} else {
			errors.put(e.getMessage(), 1L);
		}
	}
	public abstract void updateVersion(SyncReportType t);
	public abstract void unUpdateVersion(SyncReportType t);
	public abstract void download(Context context, SyncData syncData) throws Exception;
	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void forceRefresh(AppOrderApplication appOrderApplication) {
	
	}
}
