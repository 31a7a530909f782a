/*
 * A leaf choice in the detail tree: it reports no children, hands next() to its parent, and opens
 * the detail list screen only when its parent is a Menu.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.domain.DetailType;

public class Item extends Wrapper {
    private boolean selected = false;
	
	public Item(DetailType detailType) {
		super(detailType);
	}

	@Override
	protected void determineActivity() {
		if(parent instanceof Menu) {
			activityClass = DetailList.class;
		}
	}
	
	@Override
	public void next(Activity act) {
		parent.next(act);
	}
	
	@Override
	public String getValueText(Activity act) {
		// Checked means value "true" in any case, or "on"; e.g. "TRUE" yields the type's name,
		// while "off" or null yields an empty string.
		return value == null || (!Boolean.parseBoolean(value) && !value.equals("on")) ? "" : getDetailType().getName();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

    @Override
    protected boolean lastChild() {
        return true;
    }
}
