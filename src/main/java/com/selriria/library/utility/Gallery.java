package com.selriria.library.utility;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal photo strip used in layouts; Photos.getView gives it thumbnails.
 */
@SuppressWarnings("deprecation")
public class Gallery extends android.widget.Gallery {

	/**
	 * Mirrors the platform widget's constructors so layout XML can inflate it, with attributes or
	 * a default style.
	 */
	public Gallery(Context context) {
		super(context);
	}

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Gallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
