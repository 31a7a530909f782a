package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The queue of pending uploads; UploadService takes them from the head.
 */
public class Uploads {
	/**
	 * Single calls are atomic, but iterating needs synchronized on this list. The field is final,
	 * so callers always get the same list.
	 */
	private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

	public List<Upload> getUploads() {
		return uploads;
	}
}
