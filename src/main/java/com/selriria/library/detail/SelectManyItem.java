/*
 * One checkable item in a select-many list, with child details nested below it that are shown only
 * while it is checked. The value is stored as the text "YES" or "NO". getViews inflates the row,
 * binds the checkbox and nests the children's views. getValue(Activity) and setValue(Activity)
 * copy state between the checkbox and the value, and pass the call on to some children. Both
 * depend on the checkbox that getViews stores.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class SelectManyItem extends DetailTypeWrapper {

    /**
     * Checkbox of the row built by the latest getViews call; null until then.
     */
    CheckBox cb = null;

    public SelectManyItem(DetailType detailType) {
        super(detailType);
    }

    @Override
    public String getValueText(Activity activity){

        if (value == null || value.equals("NO")){
            return "";
        }
        StringBuilder details = new StringBuilder();
        String separator = "";

        for (DetailTypeWrapper detailType : getDetails()){
            details.append(separator);
            details.append(detailType.getValueText(activity));
            separator = " ,";
        }

        String detailsString = "";
        if (!details.toString().equals("")) {
            detailsString = " [" + details.toString() + "]";
        }

        return detailType.getName() + detailsString;
    }

    /**
     * A null value returns false without touching the checkbox. Otherwise cb must already be set
     * by getViews. Only children that open DetailView or are a Menu load their own values.
     */
    public boolean getValue(Activity activity) {
        if (value == null) {
            return false;
        }
        cb.setChecked(value.equals("YES"));
        for (DetailTypeWrapper detailType : getDetails()){
            if (detailType.getActivityClass().equals(DetailView.class) || detailType instanceof Menu){
                detailType.getValue(activity);
            }
        }

        return true;
    }

    /**
     * Without a row built by getViews, nothing is read, and the value and children stay as they
     * were.
     */
    public void setValue(Activity activity) {
        if (cb == null){
            return;
        }

        value = cb.isChecked() ? "YES" : "NO";

        for (DetailTypeWrapper detailType : getDetails()){
            if (detailType.getActivityClass().equals(DetailView.class) || detailType instanceof Menu){
                detailType.setValue(activity);
            }
        }

    }

    public List<View> getViews(final AppCompatActivity activity) {
        View result = View.inflate(activity, R.layout.detail_select_many_row, null);

        cb = (CheckBox) result.findViewById(androidx.appcompat.R.id.checkbox);


        if (getValue() == null) {
            setValue("false");
        }

        cb.setChecked(Boolean.parseBoolean(getValue()));

        // Checking shows the child list and focuses it, and the value is updated right away rather
        // than waiting for setValue.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                // Goes up two parents from the checkbox to reach the row, which depends on how
                // detail_select_many_row nests its views.
                ViewGroup parent = (ViewGroup) buttonView.getParent().getParent();
                final ViewGroup listDetailSelectMany = (ViewGroup) parent.findViewById(R.id.listDetailSelectMany);
                listDetailSelectMany.setVisibility(b ? View.VISIBLE : View.GONE);
                value = b ? "YES" : "NO";
                if (b) {
                    listDetailSelectMany.requestFocus();
                }
            }
        });

        final AppOrderApplication app = (AppOrderApplication)activity.getApplication();


        TextView firstLine = (TextView) result.findViewById(R.id.text1);
        firstLine.setText(getDetailType().getName());
        // A description pop-up is attached only when the description is neither null nor the
        // literal text "null".
        if (detailType.getDescription() != null && !detailType.getDescription().equals("null")) {
            View.OnClickListener pop = makeDescriptionPopUp(activity);
            firstLine.setOnClickListener(pop);
        }
        TextView help = (TextView) result.findViewById(androidx.media.R.id.text2);
        // The sub text line is hidden when it is null or blank.
        if (getDetailType().getSubText() == null || getDetailType().getSubText().trim().equals("")) {
            help.setVisibility(View.GONE);
        } else {
            help.setText(getDetailType().getSubText());
        }


        ViewGroup ll = (ViewGroup) result.findViewById(R.id.listDetailSelectMany);

        for (DetailTypeWrapper wrapper: getDetails()) {
            for (View v : wrapper.getViews(activity)) {
                ll.addView(v);
            }
        }
        // The children start visible only if the checkbox starts checked.
        ll.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);

        List<View> list = new ArrayList<View>();
        list.add(result);
        return list;
    }

    private View.OnClickListener makeDescriptionPopUp(final Activity activity) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setMessage(detailType.getDescription()).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = alertbox.create();
                alert.show();
            }
        };
    }
}
