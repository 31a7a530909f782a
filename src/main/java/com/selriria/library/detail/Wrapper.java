/*
 * An activity-backed detail wrapper whose getValue always reports false and whose setValue does
 * nothing.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class Wrapper extends ActivityDetailTypeWrapper {

	public Wrapper(DetailType dt) {
		super(dt);
	}

	@Override
	public boolean getValue(Activity ctx) {
		return false;
	}

	@Override
	public void setValue(Activity ctx) {
		;		
	}
}
