/*
 * Number detail that accepts fractional input: it reuses NumberDetail's row and widens the
 * inherited editText's keyboard to allow a decimal point.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;

import com.selriria.library.domain.DetailType;

public class DecimalDetail extends NumberDetail {

    public DecimalDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    public ViewGroup getRowWithName(Activity context) {
        // The row is built twice and only the second result is returned, so editText is adjusted
        // after the last build.
        ViewGroup table = super.getRowWithName(context);
        table = super.getRowWithName(context);

        // android.text.InputType.TYPE_CLASS_NUMBER
        // android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return table;
    }

}
