package com.selriria.library.utility;

/**
 * An activity told by UploadService when an upload it waits for has gone on in the background.
 */
public interface SubmitResponder {
	/**
	 * fileName is the file of the upload the activity was waiting for.
	 */
	void proceed(String fileName);
}
