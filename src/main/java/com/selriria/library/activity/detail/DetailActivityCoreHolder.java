package com.selriria.library.activity.detail;

import com.selriria.library.activity.common.DetailActivityCore;

/**
 * A detail screen that hosts a DetailActivityCore.
 */
public interface DetailActivityCoreHolder {

	/**
	 * In DetailActivity this is set in onCreate and is never null afterwards, though it may have
	 * no detail.
	 */
	DetailActivityCore getCore();
}
