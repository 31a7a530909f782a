/*
 * Fetches the task types for one report type id from the server's xmlShowTaskTypes endpoint and
 * parses the reply into TaskTypes, mapping the activityTypes root and its taskType children.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.TaskType;
import com.selriria.library.domain.TaskTypes;

public class TaskTypesParser extends Parser {
	private static final String TAG = TaskTypesParser.class.toString();

	public TaskTypesParser() {
		super(null, null);

		elementToClass.put("activityTypes", TaskTypes.class);
		elementToClass.put("taskType", TaskType.class);

	}

	/**
	 * Any exception from fetching, parsing or the cast is turned into a null return, so callers
	 * must handle null.
	 */
	public TaskTypes getTasksFromServer(Context context, Long lid) {

		String url = String.format("%sreportType/xmlShowTaskTypes?id=%d",
				context.getString(R.string.app_order_url), lid);
		Log.d(TAG, url);
		TaskTypes result = null;

		try {
			result = (TaskTypes) getObjectFromUrl(url);
		} catch (Exception ex) {
			result = null;
		}

		return result;
	}

}
