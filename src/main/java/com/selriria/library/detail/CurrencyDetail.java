/*
 * Shows a decimal detail as currency: "12.50" displays as "$12.50", while null, "null" or blank
 * text displays as empty.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.domain.DetailType;

public class CurrencyDetail extends DecimalDetail {

    public CurrencyDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    public String getValueText(Activity context) {
        if (value == null || value.equals("null") || value.trim().equals("")) {
            return "";
        }
        return "$" + value;
    }

}
