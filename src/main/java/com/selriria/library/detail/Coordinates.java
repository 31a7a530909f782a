/*
 * Wraps a report detail holding a "lat,lng" text whose activity class is SetCoordinates. getValue
 * only checks that the text holds two comma-separated numbers. The review row shows the raw text
 * with a tinted directions button that opens a maps app on those coordinates through a geo:
 * intent. userModified is a flag kept for callers and is never read inside this class.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.SetCoordinates;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class Coordinates extends ActivityDetailTypeWrapper {

    private static final String TAG = Coordinates.class.toString();

    private boolean userModified = false;

    public Coordinates(DetailType detailType) {
        super(detailType);
        this.activityClass = SetCoordinates.class;
    }

    // Values set by SetCoordinates activity
    public void setValue(Activity context) {
        // Only logs; the stored value is left exactly as the SetCoordinates activity wrote it.
        Log.i(TAG, "setValue " + value);
        Log.i(TAG, value);
    }

    @Override
    public void setValue(boolean checked) {
        // Stores "YES" or "NO" in the same field used for coordinates.
        value = checked ? "YES" : "NO";
    }

    // Returns true if the value holds two comma separated numbers
    @Override
    public boolean getValue(Activity context) {
        Log.i(TAG, "getValue " + value);
        if (value == null) {
            return false;
        }
        // For example "45.5,-122.6" splits into two parsable parts and returns true, while "45.5"
        // (one part), "1,2,3" (three parts) or "a,b" (unparsable) return false. The scaled
        // products are discarded, so only parse success matters.
        String[] vals = value.split(",");
        if (vals.length != 2) {
            return false;
        }
        try {
            Double latValue = Double.parseDouble(vals[0]) * 1E6;
            Double lngValue = Double.parseDouble(vals[1]) * 1E6;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean isUserModified() {
        return userModified;
    }

    public void setUserModified(boolean userModified) {
        this.userModified = userModified;
    }

    @Override
    public List<View> getReview(final AppCompatActivity activity) {

        AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        // The tint string prefixes "77" to the report type's nav bar colour, e.g. "3366CC" becomes
        // "#773366CC".
        Drawable mapIcon = app.getDrawableManager().tintDrawable(activity, R.drawable.ic_action_directions,  String.format("#77%s", app.getWorkingReportType().getReportType(activity).getNavBarColor()));

        ViewGroup table = (ViewGroup)View.inflate(activity, R.layout.detail_edit_row, null);

        TextView name = (TextView) table.findViewById(R.id.name);
        name.setText(getDetailType().getName());
        TextView value = (TextView) table.findViewById(R.id.value);
        value.setText(this.value);

        ImageButton imageButton = (ImageButton)table.findViewById(R.id.button);
        imageButton.setImageDrawable(mapIcon);
        imageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Reads the value when clicked and asks a maps app to search for it, e.g.
                // "geo:0,0?q=45.5,-122.6".
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(String.format("geo:0,0?q=%s",  Coordinates.this.value)));

                activity.startActivity(intent);
            }
        });
        List<View> views = new ArrayList<>();
        views.add(table);
        return views;
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_action_directions;
    }
}
