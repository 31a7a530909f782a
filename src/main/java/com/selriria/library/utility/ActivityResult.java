package com.selriria.library.utility;

import android.content.Intent;

/**
 * One onActivityResult call, kept so it can be handled after the activity resumes.
 */
public class ActivityResult {
	public final int requestCode;
	public final int resultCode;
	/**
	 * May be null when the result carries no data.
	 */
	public final Intent data;

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
