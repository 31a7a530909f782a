/*
 * Maps a yes/no report detail onto a CheckBox added to the standard row. Values are stored as the
 * strings "YES" and "NO". getValue pushes the stored value into the box and setValue reads the box
 * back, so both need getRowWithName to have run first. A warning icon is shown on the row when the
 * detail has a submit warning.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class BooleanDetail extends DetailTypeWrapper {

    /**
     * Stays null until getRowWithName builds the row; getValue and setValue do nothing useful
     * before then.
     */
    private CheckBox checkBox;

    public BooleanDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    public ViewGroup getRowWithName(Activity context) {

        ViewGroup table = super.getRowWithName(context);

        // The box fills the row's R.id.right container, left aligned.
        checkBox = new CheckBox(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBox.setLayoutParams(params);
        checkBox.setGravity(Gravity.LEFT);
        checkBox.setId(R.id.checkBox);
        ViewGroup buttons = (ViewGroup)table.findViewById(R.id.right);
        buttons.addView(checkBox);

        ImageView imageView = (ImageView)table.findViewById(R.id.icon);
        setIcon(context, imageView, this);

        return table;
    }

    @Override
    public boolean getValue(Activity context) {
        // Returns false without touching the box when no row exists, no value is stored or the
        // detail type's getPhone is false. Otherwise "YES" or "true" in any case, such as "yes",
        // checks it.
        if (checkBox == null) {
            return false;
        }
        if (value == null) {
            return false;
        }
        if (!detailType.getPhone()) {
            return false;
        }
        checkBox.setChecked( value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true"));
        return true;
    }

    @Override
    public void setValue(Activity context) {
        if (checkBox == null) {
            return;
        }
        // Stores the box state as "YES" or "NO".
        value = value(checkBox.isChecked());
    }

    public static String value(boolean checked) {
        return checked ? "YES" : "NO";
    }

    /**
     * Case-sensitive, unlike getValue: only exactly "YES" gives true, so "yes" or "true" give
     * false, and a null argument throws NullPointerException.
     */
    public static Boolean value(String value) {
        return value.equals("YES") ? true : false;
    }

    private void setIcon(Activity context, ImageView imageView, DetailTypeWrapper dtw) {

        Log.d("BooleanDetail", "dtw Type: " + dtw.getDetailType().getType());
        Log.d("BooleanDetail", "imageView: " + imageView);
        if (imageView == null) {
            return;
        }
        AppOrderApplication app = (AppOrderApplication) context.getApplication();
        // The icon is visible only while a submit warning exists and is removed from layout
        // otherwise.
        if (dtw.hasSubmitWarning()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(context.getDrawable(R.drawable.ic_warning_red_24dp));
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setValue(boolean checked) {
        value = value(checked);
    }

}
