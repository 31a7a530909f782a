/*
 * Parent of a set of checkable items. Its value text and description come from the combined values
 * of its children. XML output wraps only the checked children in one Detail element, and its
 * review is a single name and value row.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class SelectMany extends Outline {
    private static final String TAG = SelectMany.class.toString();

    public SelectMany(DetailType detailType) {
        super(detailType);
    }

    @Override
    public String getValueText(Activity activity) {
        return getValuesText(activity);
    }

    @Override
    public String getValueTextPlusDescription(Activity activity) {
        return getValuesTextPlusDescription(activity);
    }

    @Override
    public void toXML(StringBuilder data) {
        // Children count as checked when their value is "YES" or "on". For example, type 12 with
        // child A "YES" and child B "NO" writes a Detail element for 12 containing only A's XML.
        data.append(String.format("<Detail detailType=\"%d\">", getDetailType().getId()));
        for (DetailTypeWrapper detailTypeWrapper : getDetails()) {
            if (detailTypeWrapper.getValue() == null || (!detailTypeWrapper.getValue().equals("YES") && !detailTypeWrapper.getValue().equals("on"))) {
                continue;

            }
            detailTypeWrapper.toXML(data);
        }

        data.append("</Detail>");
    }

    /**
     * Left empty, so the children add no review rows of their own.
     */
    @Override
    protected void getChildReviews(AppCompatActivity activity, List<View> views) {
    }

    @Override
    public List<View> getReview(AppCompatActivity activity) {
        List<View> result = new ArrayList<View>();

        // With the phone flag off, the review list comes back empty.
        if (detailType.getPhone()) {
            ViewGroup r = getRowWithNameValue(activity);
            maybeAddIcon(activity, r);
            ((TextView) r.findViewById(R.id.value)).setText(getValueText(activity));
            result.add(r);
        }

        return result;

    }
}
