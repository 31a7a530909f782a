package com.selriria.library.detail.interfaces;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;

/**
 * Run on the parent report when a nested flow (e.g. a new child report) returns to it.
 */
public interface ReturnToProcess {
	/**
	 * report is the parent report being returned to.
	 */
	void doIt(AppOrderApplication application, Report report);
}
