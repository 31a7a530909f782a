package com.selriria.library.detail.detail;

import com.selriria.library.detail.Wrapper;

import java.util.List;

/**
 * A detail that holds image files to upload; getImageNotes lines up index for index with
 * getImages.
 */
public interface ImageHolder {

	/**
	 * The image files to upload.
	 */
	List<String> getImages();

	List<String> getImageNotes();

	/**
	 * The wrapper that owns these images.
	 */
	Wrapper getWrapper();
}
