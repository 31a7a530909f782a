/*
 * A TextWatcher that passes the watched view and its whole current text to the subclass's validate
 * after each edit; the other two callbacks are final and empty.
 */
package com.selriria.library.utility;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Calls validate with the view's text after every change.
 */
public abstract class InputValidator implements TextWatcher {
	private final TextView textView;

	public InputValidator(TextView textView) {
		this.textView = textView;
	}

	public abstract void validate(TextView textView, String text);

	@Override
	public final void afterTextChanged(Editable s) {
		// Reads the stored view rather than s, so validate always gets a String.
		validate(textView, textView.getText().toString());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
