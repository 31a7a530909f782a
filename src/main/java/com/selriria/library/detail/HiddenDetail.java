/*
 * A detail that stays in the detail tree but shows nothing, since getViews always returns an empty
 * list.
 */
package com.selriria.library.detail;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class HiddenDetail extends Wrapper {

	public HiddenDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	public List<View> getViews(AppCompatActivity act) {
		return new ArrayList<View>();
	}
}
