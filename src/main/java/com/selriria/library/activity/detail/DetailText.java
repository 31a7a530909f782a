package com.selriria.library.activity.detail;

import android.os.Bundle;

import com.selriria.AppOrder.R;

/**
 * Multi-line text editor for a TextDetail, which reads and writes the editedText box itself.
 */
public class DetailText extends DetailActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Hands this screen's text editor layout to the base class's two-argument onCreate.
		onCreate(savedInstanceState, R.layout.text_editor);
	}
}
