/*
 * Takes a single-line code and, on the keyboard's send action, stores it and checks it against the
 * child detail types. If the code matches, it moves on by selecting an option in the following
 * menu.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selriria.library.domain.DetailType;

import java.util.Iterator;

public class LoginCode extends StringDetail {

	public LoginCode(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(final Activity activity) {
		ViewGroup vg = super.getRowWithName(activity);
		editText.setMaxLines(1);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					setValue(activity);
					if(proceed(activity)) next(activity);
				}
				// Every editor action counts as handled, including actions other than send.
				return true;
			}
		});
		return vg;
	}

	@Override
	public String required(Activity activity) {
		// A code is valid when its lower-cased form equals a child type's name; e.g. "AB12"
		// matches a child named "ab12". The match's value is kept in selName for next().
		if(value == null) return "Invalid code";
		Iterator<DetailType> it = detailType.getDetailTypes().iterator();
		String name = null;
		while(it.hasNext()) {
			DetailType child = it.next();
			if(child.getName().equals(value.toLowerCase())) {
				name = child.getName();
				selName = child.getValue();
				break;
			}
		}
		if(name == null) return "Invalid code";
		return null;
	}

	private String selName;
	
	@Override
	public void next(Activity activity) {
		// Assumes the sibling right after this detail in the parent is a Menu. The option whose
		// name equals selName is selected; when none matches, i ends at the size and nothing
		// happens.
		int idx = parent.getDetails().indexOf(this);
		Menu next = (Menu)parent.getDetails().get(idx + 1);
		
		Iterator<DetailType> it = next.getDetailType().getDetailTypes().iterator();
		int i = 0;
		while(it.hasNext()) {
			DetailType dt = it.next();
			if(dt.getName().equals(selName)) break;
			i++;
		}
		
		if(i < next.getDetailType().getDetailTypes().size()) {
			next.select(i, activity, null);
		}		
	}
}
