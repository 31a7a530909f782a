/*
 * Groups child detail wrappers under one heading and opens them in the DetailList screen. Reading,
 * writing, required and suggested checks, and value text are forwarded to the children. Review
 * output is a heading row followed by each child's own review rows. Edit views come from the
 * parent class unless the "display" constraint is "3". In that case the children's review is
 * embedded inside a single clickable outline row. header, addFooter, customizeReview and getIcon
 * are protected hooks that subclasses can replace.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class Outline extends ActivityDetailTypeWrapper {
    private static final String TAG = Outline.class.toString();

    public Outline(DetailType detailType) {
        super( detailType);
        activityClass = DetailList.class;
    }


    /**
     * Only children edited in DetailView, plus Menu and CopyFrom children, are read here; other
     * children are skipped. It always returns true.
     */
    public boolean getValue(Activity activity){
        for( DetailTypeWrapper dtw: getDetails()){
            if (       dtw.getActivityClass().equals(DetailView.class)
                    || (dtw instanceof Menu)
                    || (dtw instanceof CopyFrom) ) {
                dtw.getValue(activity);
            }
        }
        return true;
    }

    public void setValue(Activity activity){
        for( DetailTypeWrapper dtw: getDetails()){
            if (       dtw.getActivityClass().equals(DetailView.class)
                    || (dtw instanceof Menu)
                    || (dtw instanceof CopyFrom) ) {
                dtw.setValue(activity);
            }
        }
        // After the selected children are written, the group's own value is reset to an empty
        // string.
        value = "";
    }

    protected View header(Activity activity, int index){return View.inflate(activity, R.layout.horizontal_line_thin, null);};

    protected void addFooter(Activity context, List<View> views){}

    protected void customizeReview(View row){}

    public List<View> getReview(AppCompatActivity activity) {

        List<View> ret = new ArrayList<View>();

        // Review rows are built only when the detail type's phone flag is set; otherwise the group
        // and all its children are left out of the review.
        if( detailType.getPhone() ) {

            Log.i(TAG, parent.getDetailType().getType() + " - " + getDetailType().getType() + " - " + getDetailType().getName());

            View row = getRowWithNameValue(activity);
            // Inside a Multiple, the name/value row is replaced by the parent's header for this
            // wrapper's position in the parent's details, for example the edit-button row
            // OneToMany supplies. Elsewhere the name is shown bold and the review hook is applied.
            if( Multiple.class.isAssignableFrom(getParent().getClass())){
                row = ((Outline)parent).header(activity, parent.getDetails().indexOf(this));
            }else{
                ((TextView)row.findViewById(R.id.name)).setTextAppearance(activity, R.style.boldText);
                customizeReview(row);
            }
            ret.add(row);

            getChildReviews(activity, ret);

        }

        return ret;
    }

    protected void getChildReviews(AppCompatActivity activity, List<View> ret) {
         for(DetailTypeWrapper dtw: getDetails()){
            List<View> iv = dtw.getReview(activity);
            for(View v: iv ){
                 ret.add(v);
            }
        }

    }


    @Override
    public List<View> getViews(AppCompatActivity activity) {
        String display = detailType.findConstraint("display");
        List<View> views;
        if( display != null && display.equals("3"))
            views = displayAll(activity);
        else
            views = super.getViews(activity);

        // The footer hook runs for both display modes and appends to the same list.
        addFooter(activity, views);

        return views;
    }

    private List<View> displayAll(AppCompatActivity activity ) {
        List<View> views = new ArrayList<View>();
        // Display-only groups show nothing when all values are blank, and otherwise their plain
        // review rows.
        if( detailType.getDisplayOnly()) {
            if( allBlank(activity) ){
                return views;
            }
            return getReview(activity);
        }else{
            // Editable groups become one outline row: its own button is removed, its chevron is
            // tinted with the report type's navigation bar color, and tapping it runs the
            // activity-selected listener. Editable groups without the phone flag produce no views.
            if (detailType.getPhone()) {

                AppOrderApplication application = (AppOrderApplication)activity.getApplication();
                ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row_outline, null);

                setName(row);

                maybeAddIcon(activity, row);
                maybeAddInfo(row, activity);

                LinearLayout b = (LinearLayout) row.findViewById(R.id.right);
                b.removeView(row.findViewById(R.id.button));
                b.setClickable(false);

                ImageView iv = (ImageView) row.findViewById(R.id.right_arrow);
                // Retrieve a drawable from resources and get it's wrapped compat drawable
                Drawable drawable = AppCompatResources.getDrawable(activity, R.drawable.ic_chevron_right_black_24dp);
                Drawable wrappedDrawable = DrawableCompat.wrap(drawable);

                // Now we can change color
                DrawableCompat.setTint(wrappedDrawable, Color.parseColor(String.format("#77%s", application.getReportType().getNavBarColor())));

                iv.setImageDrawable(wrappedDrawable);

                LinearLayout l = (LinearLayout) (row.findViewById(R.id.right));
                row.setOnClickListener(getActivitySelectedListener());

                if( allBlank(activity) ){

                }else {
                    // Each review row is nested inside the outline row, with its right-hand panel
                    // made non-clickable.
                    for (View v : getReview(activity)) {
                        View b1 = v.findViewById(R.id.right);
                        b1.setClickable(false);
                        row.addView(v);
                    }
                }
                views.add(row);

            }

        }

        return views;
    }

    /**
     * Returns the first child message in list order, or null when no child reports one; an empty
     * group also gives null.
     */
    public String required(Activity activity){
        String r = null;
        for( DetailTypeWrapper detailTypeWrapper: getDetails()){
            if((r = detailTypeWrapper.required(activity)) != null)
                break;
        }
        return r;
    }
    public String required(Activity activity, DetailTypeWrapper before){
        String r = null;
        // Reaching the given wrapper returns FOUND_UP_TO_DETAIL. Because that value is non-null,
        // it also ends the loop of any enclosing Outline, so only details before it are checked.
        if( this.equals(before) ) {
            r = FOUND_UP_TO_DETAIL;
        }
        else{
            for( DetailTypeWrapper detailTypeWrapper: getDetails()){
                if((r = detailTypeWrapper.required(activity, before)) != null)
                    break;
            }
        }
        return r;
    }



    
    /**
     * Like required, this gives the first child's suggestion, or null.
     */
    public String suggested(){
        String r = null;
        for( DetailTypeWrapper detailTypeWrapper: getDetails()){
            if((r = detailTypeWrapper.suggested()) != null)
                break;
        }
        return r;
    }

    protected int getIcon() {return R.drawable.ic_action_add;}

    /**
     * Joins the children's non-blank texts with ", ". For example, children giving "Main St", "  "
     * and "Apt 2" produce "Main St, Apt 2", and an all-blank group gives "".
     */
    public String getValueText(Activity activity){
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for( DetailTypeWrapper detailTypeWrapper: getDetails()){
            String s = detailTypeWrapper.getValueText(activity);
            if( s != null && !s.trim().equals("")) {
                sb.append(sep).append(s);
                sep = ", ";
            }
        }
        return sb.toString();
    }

}
