/*
 * Models a detail whose value is one option chosen from its child detail wrappers, stored as that
 * child's detail-type id in the inherited selection field. The Select activity lists the children
 * through getCount, getItem and getView, then calls select with the tapped position. saveSelection
 * turns that position into an id, and the wizard either moves on or the screen closes.
 * findSelectionPosition maps the stored id back to a list index, and getSelectionWrapper, the
 * value text, the XML output, the required check and the icons all depend on that mapping.
 * setValue then copies the chosen option's defaults into other details of the working report type.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.Select;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Default;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectOne extends ActivityDetailTypeWrapper {

	private static final String TAG = SelectOne.class.toString();
	
	public SelectOne(DetailType detailType) {
		super(detailType);
		activityClass = Select.class;
	}

	/**
	 * Turns a list position into the id of the child at that position, so the choice is kept by id
	 * and not by index. SelectUser overrides this to store a user id in value instead.
	 */
	protected void saveSelection(Activity activity, int selection) {
		this.selection = details.get(selection).getDetailType().getId().longValue();
	}

	/*
	 * Called by the Select activity.
	 */
	public void select(int selectedItem, Activity activity, View row) {

		saveSelection(activity, selectedItem);

		// In wizard mode the flow goes on to the next detail. Otherwise the Select screen is
		// closed and the caller sees the saved choice.
		if (wizard) {
			next(activity);
		} else {
			activity.finish();
		}

	}
	
	/**
	 * Scans the children in list order and returns the index of the first one whose id equals
	 * selection. It returns -1 when selection is null or negative, or when no child has that id.
	 * Example: with child ids 5, 9 and 12 and a selection of 9, the loop returns 1.
	 */
	private int findSelectionPosition() {
		if (selection == null || selection < 0) {
			return -1;
		}
		int pos = 0;
		for (DetailTypeWrapper detail : details) {
			if (selection.equals(detail.getDetailType().getId())) {
				return pos;
			}
			pos++;
		}
		return -1;
	}

	public boolean getValue(Activity activity) {
		Log.i(TAG, "getValue");
		// The list is only scrolled to the stored choice when this detail is hosted by a
		// ListActivity. The position passed can be -1 if the stored id matches no child.
		if (selection != null && activity instanceof ListActivity) {
			ListActivity listActivity = (ListActivity) activity;
			listActivity.setSelection( findSelectionPosition());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Nothing is read from the activity here, because select already saved the choice. This step
	 * only applies the chosen option's defaults, and only when it has at least one.
	 */
	public void setValue(Activity activity) {
		Log.d(TAG, "selection:" + selection);
    	DetailTypeWrapper selectionWrapper = getSelectionWrapper();
		if (selectionWrapper != null && selectionWrapper.getDetailType().getDefaults().size() > 0) {
			setDefaults(activity, selectionWrapper);
		}
	}

	/**
	 * Applies the defaults of the selected option to the other details.
	 * 
	 * @param selectionWrapper
	 */
	protected void setDefaults(Activity activity,
			DetailTypeWrapper selectionWrapper) {
		Log.i(TAG, "got defaults!");
		AppOrderApplication appOrderApplication = (AppOrderApplication) activity.getApplication();
		for (Default fieldDefault: selectionWrapper.getDetailType().getDefaults()) {
			Log.i(TAG, String.format("%s : %s", fieldDefault.getField(), fieldDefault.getValue()));
			// Each default names its target detail by a numeric detail-type id held as text. A
			// non-numeric field makes Long.parseLong throw and ends the loop.
			Long detailTypeId = Long.parseLong(fieldDefault.getField());
			DetailTypeWrapper detailTypeWrapper = appOrderApplication.getWorkingReportType().getDetails().findDetailTypeById(detailTypeId);
			// Ids that are not found in the working report type are skipped without error.
			if (detailTypeWrapper != null) {
				// A selector target gets its selection set to the default value read as an id, and
				// any other target gets the raw text. Example: a default with field "42" and value
				// "7" sets detail 42's selection to 7 when detail 42 is a selector.
				if (detailTypeWrapper.isSelector()) {
					Log.i(TAG, "selection: " + detailTypeWrapper.getDetailType().getName());
					detailTypeWrapper.setSelection(Long.parseLong(fieldDefault.getValue()));
				} else {
					Log.i(TAG, "value: " + detailTypeWrapper.getDetailType().getName());
					detailTypeWrapper.setValue(fieldDefault.getValue());
				}
			}
		}
	}
	
    protected DetailTypeWrapper getSelectionWrapper() {
    	int selectionPos = findSelectionPosition();
    	if (selectionPos >= 0) {
 		    return details.get(selectionPos);
    	}
    	return null;
    }
    
    protected String getSelectionName() {
    	
    	// Returns an empty string both when nothing is chosen and when the stored id no longer
    	// matches any child.
    	if (getSelection() == null) {
		    return "";
    	}
  
    	DetailTypeWrapper selectionWrapper = getSelectionWrapper();
    	if (selectionWrapper == null) {
    		return "";
    	} 
	    return selectionWrapper.getDetailType().getName();
    }
	
	public String getValueText(Activity activity) {
		return getSelectionName();
	}
	
	public String required(Activity activity) {
		if (!getDetailType().getRequired())  {
			return null;
		}
		
		// A null return means the detail is satisfied. The message is returned only for a required
		// detail with no selection or a negative one.
		if (selection == null || selection < 0) {
			return (String.format("%s is required.", detailType.getName()));
		}
		
		return null;
	}
	
	public String suggested() {

		// Returns the suggestion text only while nothing is chosen. A null or blank suggestion
		// always gives null.
		if (detailType.getSuggested() == null || detailType.getSuggested().trim().equals(""))  {
			return null;
		}

		return ((selection == null || selection < 0)?detailType.getSuggested() :null);
	}

	public void toXML(StringBuilder sb) {
		
		// This local value shadows the field and stays -1 when the stored id matches no child, so
		// a stale id is written as -1.
		long selection = -1;
		if (getSelectionWrapper() != null) {
			selection = getSelectionWrapper().getDetailType().getId();
		}
		sb.append(String.format("<Detail detailType=\"%d\" selection=\"%d\">", getDetailType().getId(), selection));
		
		// Only the chosen option's own nested details are written inside the element. Example:
		// detail type 3 with child 9 chosen gives a Detail element with detailType 3 and selection
		// 9, then child 9's details, then the closing tag.
		if (selection >= 0) {
			for (DetailTypeWrapper detailType : getSelectionWrapper().getDetails()) {
				detailType.toXML(sb);
			}
		}
		
		sb.append("</Detail>");
		
	}
	
	private void setIcon(Activity activity, ImageView imageView, DetailTypeWrapper detail) {
		AppOrderApplication appOrderApplication = (AppOrderApplication)activity.getApplication();
	    // Visibility is reset first because the same image view can have been hidden by an earlier
	    // call.
	    imageView.setVisibility(View.VISIBLE);	// based on presence of icon
	    
	    // A submit warning takes priority over the option's own icon. With no warning and no icon
	    // file name, the view is hidden. Otherwise the icon is decoded from the "icons" location
	    // built by Utilities.createFile.
	    if (detail.hasSubmitWarning()) {

			imageView.setImageDrawable(activity.getDrawable(R.drawable.ic_warning_red_24dp));

		} else if (detail.getDetailType().getIconFileName() == null || detail.getDetailType().getIconFileName().trim().equals("")) {
	    	imageView.setVisibility(View.GONE);
	    } else {
	    	String filePic = Utilities.createFile(activity, "icons", detail.getDetailType().getIconFileName());
	    	Bitmap bitmap = BitmapFactory.decodeFile(filePic);
	        imageView.setImageBitmap(bitmap);
	    }
		
	}
	
    /**
     * Count and items come from the same children list that findSelectionPosition scans, so list
     * positions line up with saveSelection.
     */
    public int getCount(Activity activity) {
		return getDetails().size();
	}

	public Object getItem(Activity activity, int position) {
		return getDetails().get(position);
	}

	public View getView(Activity activity, int position) {

		// A new row is inflated for each call, and no earlier view is reused.
		View view = View.inflate(activity, R.layout.detail_select_row, null);

        ImageView imageView = (ImageView) view.findViewById(androidx.media.R.id.icon);
        setIcon(activity, imageView, getDetails().get(position));
        
		TextView textView = (TextView) view.findViewById(R.id.text1);
		textView.setText(getDetails().get(position).getDetailType().getName());
		
        TextView subTextView = (TextView) view.findViewById(androidx.media.R.id.text2);
        // The subtext is only set when the option has one, so otherwise the layout's default text
        // stays.
        if ( getDetails().get(position).getDetailType().getSubText() != null) {            
        	subTextView.setText(getDetails().get(position).getDetailType().getSubText());
        }

		ViewGroup layout = (ViewGroup) view.findViewById(R.id.detailSelectLayout);
		// alternate row background colors
		if (position % 2 == 0) {
			layout.setBackgroundColor(Color.TRANSPARENT);
		} else {
			layout.setBackgroundColor(Color.argb(16, 0, 0, 0));
		}

		return view;
	}

	@Override
	protected int getIcon() {
		return R.drawable.ic_menu_more;
	}

	/**
	 * setDefaults checks this to give selector targets a numeric selection rather than a text
	 * value.
	 */
	@Override
	public boolean isSelector() {
		return true;
	}

	@Override
	public void maybeAddIcon(Activity activity, ViewGroup view) {
		
    	DetailTypeWrapper selectionWrapper = getSelectionWrapper();
		// With no option chosen, the row's icon view is left as it is.
		if (selectionWrapper == null) {
			return;
		}
		
		ImageView imageView = (ImageView) view.findViewById(androidx.media.R.id.icon);
			
		setIcon(activity, imageView, selectionWrapper);
		
	}

	public List<View> getReview(AppCompatActivity activity) {

		DetailTypeWrapper selectionWrapper = getSelectionWrapper();
		AppOrderApplication appOrderApplication = (AppOrderApplication) activity.getApplication();
		// With no option chosen, the plain inherited review row is used. Otherwise the option's
		// icon and name are added to the row's right-hand area.
		if (selectionWrapper == null) {
			return super.getReview(activity);
		}
				
		ViewGroup viewGroup = getRowWithName(activity);
        ViewGroup right = (ViewGroup)viewGroup.findViewById(androidx.legacy.v4.R.id.right);
		
		ImageView imageView = new ImageView(activity);
		imageView.setPadding(0, 0, 7, 7);
		imageView.setAdjustViewBounds(true); // keep the drawable's aspect ratio
		
		setIcon(activity, imageView, selectionWrapper);
		
		right.addView(imageView);
		
		TextView selectionName = new TextView(activity);
		selectionName.setText(getValueText(activity));
		selectionName.setTextColor(Color.BLACK);
		right.addView(selectionName);
		
		List<View> content = new ArrayList<View>();
		content.add(viewGroup);		

		return content;
		
	}
	
    @Override
    protected void setValue(Map<String, Detail> values, Report report) {
    	super.setValue(values, report);
    	
    	// The inherited load runs first. If selection is still null but value has text, value is
    	// read as an option id. Example: a value of "15" becomes selection 15, while a non-numeric
    	// value leaves selection null.
    	if (selection == null && value != null) {
    		try {
    		selection = Long.parseLong(value);
    		} catch (Exception e) {
    			// not a numeric selection, ignore
    		}
    	}
    	
    	
    }

	

}
