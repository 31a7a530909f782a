package com.selriria.library.adapter;

/**
 * Told by ReportEndlessAdapter when a further page of reports has been appended.
 */
public interface EndlessUpdate {

	void appendUpdate();
}
