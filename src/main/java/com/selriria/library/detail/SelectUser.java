/*
 * A selector whose options are the users of the working report type rather than child details.
 * Each time it is called, the list is read again through the application's report type. The chosen
 * user's id is kept in value, not selection. The value text is found by looking up that id, and
 * XML output goes through the inherited toXML_ instead of SelectOne's selection-based element.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.User;

public class SelectUser extends SelectOne {

	public SelectUser(DetailType detailType) {
		super (detailType);
	}
	
	public String getValueText(Activity activity) {
		AppOrderApplication appOrderApplication = (AppOrderApplication) activity.getApplication();
		// Returns an empty string when no user has the id in value, which includes the case where
		// nothing has been chosen yet.
		User user = appOrderApplication.getWorkingReportType().getReportType(activity).getUsers().findUser(value);
		if (user == null) {
			return "";
		}
		return user.getName();
	}

	@Override
	protected void saveSelection(Activity activity, int selection) {
		// The item at the tapped position is cast to User, and its id is stored as the value.
		this.value = ((User) getItem(activity, selection)).getId();
	}
	
	public void toXML(StringBuilder sb) {
		toXML_(sb);
	}
	
    /**
     * The count and the items both come from the same users list, so a position from getView maps
     * to the same user in saveSelection.
     */
    public int getCount(Activity activity) {
		AppOrderApplication appOrderApplication = (AppOrderApplication)activity.getApplication();
		return appOrderApplication.getWorkingReportType().getReportType(activity).getUsers().getUsers().size();
	}

	public Object getItem(Activity activity, int position) {
		AppOrderApplication appOrderApplication = (AppOrderApplication)activity.getApplication();
		return appOrderApplication.getWorkingReportType().getReportType(activity).getUsers().getUsers().get(position);
	}

	public View getView(Activity activity, int position) {

		View view = View.inflate(activity, R.layout.detail_select_row, null);

		User user = (User) getItem(activity, position);

		TextView textView = (TextView) view.findViewById(R.id.text1);
		textView.setText(user.getName());
		
        TextView subTextView = (TextView) view.findViewById(androidx.media.R.id.text2);
        // Users have only a name, so the subtext line is hidden. Row shading matches SelectOne.
        subTextView.setVisibility(View.GONE);

		ViewGroup layout = (ViewGroup) view.findViewById(R.id.detailSelectLayout);
		// alternate row background colors
		if (position % 2 == 0) {
			layout.setBackgroundColor(Color.TRANSPARENT);
		} else {
			layout.setBackgroundColor(Color.argb(16, 0, 0, 0));
		}

		return view;
	}
	


}
