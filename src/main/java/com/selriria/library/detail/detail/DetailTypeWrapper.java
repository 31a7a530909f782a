/*
 * Wraps each form field definition (a DetailType) in a subclass chosen by its type string, builds
 * a tree of these wrappers that mirrors the definition tree, and loads any saved values from a
 * Report into it. The tree drives the screens: each wrapper supplies rows for the form, checks
 * required and suggested input, and moves between wizard steps. Each step is launched by making
 * the wrapper the current one on the application's working report type and then starting an
 * activity for result. The same tree is serialised to the report XML that is submitted, and back
 * into domain Detail objects.
 */
package com.selriria.library.detail.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.activity.detail.Review;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.BooleanDetail;
import com.selriria.library.detail.Coordinates;
import com.selriria.library.detail.CopyFrom;
import com.selriria.library.detail.CurrencyDetail;
import com.selriria.library.detail.DateDetail;
import com.selriria.library.detail.DateTimeDetail;
import com.selriria.library.detail.DecimalDetail;
import com.selriria.library.detail.EmailDetail;
import com.selriria.library.detail.HiddenDetail;
import com.selriria.library.detail.Item;
import com.selriria.library.detail.Location;
import com.selriria.library.detail.LoginCode;
import com.selriria.library.detail.ManyToMany;
import com.selriria.library.detail.ManyToOne;
import com.selriria.library.detail.Menu;
import com.selriria.library.detail.Multiple;
import com.selriria.library.detail.NumberDetail;
import com.selriria.library.detail.OneToMany;
import com.selriria.library.detail.Outline;
import com.selriria.library.detail.PhoneDetail;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.Root;
import com.selriria.library.detail.Scanner;
import com.selriria.library.detail.SelectMany;
import com.selriria.library.detail.SelectManyItem;
import com.selriria.library.detail.SelectOne;
import com.selriria.library.detail.SelectUser;
import com.selriria.library.detail.Signature;
import com.selriria.library.detail.StringDetail;
import com.selriria.library.detail.TextDetail;
import com.selriria.library.detail.TimeDetail;
import com.selriria.library.detail.Title;
import com.selriria.library.detail.UserOutline;
import com.selriria.library.detail.Wizard;
import com.selriria.library.detail.Wrapper;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class DetailTypeWrapper {
	private static final String TAG = DetailTypeWrapper.class.toString();

	/**
	 * Request code passed to every startActivityForResult call here, so the screens that are
	 * launched can all be matched by one code.
	 */
	public static final int EDIT_DETAILS = 300;

    protected static final int VIEW_NAME_LAYOUT_ID = 999;
	
	/**
	 * Appended as the last step of toXML(WorkingReportType, Context) to close the envelope opened
	 * there.
	 */
	public static final String REPORT_CLOSING_TAG = "</Report>"; 
	

	/**
	 * Sentinel returned by required(Activity, DetailTypeWrapper) when the walk reaches the target
	 * wrapper, so callers can stop checking at that point.
	 */
	public static String FOUND_UP_TO_DETAIL = "FOUND_UP_TO_DETAIL";
	/**
	 * Intent extra key, set to "true" by next() when control returns to a non-wizard parent's
	 * screen.
	 */
	public static String RETURN_FROM_WIZARD = "RETURN_FROM_WIZARD";

    protected DetailType detailType;

    /**
     * Parent and children form the wrapper tree; factory sets both, and next(), lastChild(),
     * getRoot() and the sibling lookups depend on them.
     */
    protected DetailTypeWrapper parent = null;
	protected List<DetailTypeWrapper> details = new ArrayList<DetailTypeWrapper>();
	/**
	 * Screen opened by intent() when activityAction is null; it defaults to DetailView.
	 */
	protected Class activityClass = DetailView.class;
	/**
	 * When set, intent() builds an implicit intent whose action is the package name followed by
	 * this suffix.
	 */
	protected String activityAction = null;
	protected boolean wizard;
	protected boolean hideInEdit = false;
	protected boolean hideInCreate = false;
	
	protected boolean hasSubmitWarning = false;
	protected String submitWarning;
	
	boolean shutDownGPS = true;
	
	/**
	 * The saved Detail that matched this wrapper in setValue(Map, Report); factory sets it to null
	 * before loading.
	 */
	protected Detail detail;
	/**
	 * The current answer, either as text (value) or as a selected id (selection); setValue(Map,
	 * Report) fills at most one of them.
	 */
	protected String value;
	protected Long selection;
	protected DetailTypeWrapper root;

    protected String inputFormatWarning;
    /**
     * False once the wrapper has been loaded from a value map, meaning an existing report is being
     * edited; reset() sets it back to true.
     */
    protected boolean creating = true;

    public DetailTypeWrapper(DetailType detailType) {
        this.detailType = detailType;
    }

    public boolean isCreating() {
        return creating;
    }

    public boolean isWizard() {
        return wizard;
    }

    public boolean isHideInEdit() {
        return hideInEdit;
    }

    protected void setHideInEdit(boolean hideInEdit) {
        this.hideInEdit = hideInEdit;
    }

    public boolean isHideInCreate() {
        return hideInCreate;
    }

    public void setHideInCreate(boolean hideInCreate) {
        this.hideInCreate = hideInCreate;
    }

    /**
     * Builds a tree with no saved values, so every wrapper stays in creating mode.
     */
    public static DetailTypeWrapper factory(DetailType dt, boolean wizard) {
		return factory(dt, wizard, null, null, null, null);
	}

	/**
	 * Flattens the report's detail tree into a map keyed by detail type id, and then builds the
	 * tree in wizard or form mode with those values loaded.
	 */
	public static DetailTypeWrapper factory(DetailType dt, boolean wizard,
			Report report) {
		Map<String, Detail> values = new HashMap<String, Detail>();
		makeValueMap(values, report.getDetails());
		return factory(dt, wizard, values, null, null, null);
	}

	/**
	 * Like the overload above, but always in non-wizard mode, and it passes the report and
	 * activity on to the wrappers that need them.
	 */
	public static DetailTypeWrapper factory(DetailType dt, Report report, Activity activity) {
		Map<String, Detail> values = new HashMap<String, Detail>();
		makeValueMap(values, report.getDetails());
		return factory(dt, false, values, report, null, activity);
	}

    /**
     * Chooses the subclass from the type string, with one branch per type name and the first match
     * winning. For example, "fraction" and "decimal" both give DecimalDetail, and an unknown type
     * gets a plain Wrapper and a warning log. The children are then built recursively, depth
     * first, in definition order. Finally the defaults are copied from the definition and the
     * saved values are applied.
     */
    public static DetailTypeWrapper factory(DetailType dtype, boolean wizard,
            Map<String, Detail> values, Report report, DetailTypeWrapper parent, Activity activity) {
        DetailTypeWrapper ret = null;
        if(dtype.getType().equals("photo")) {
            ret = new Photos(dtype);
        }
        else if(dtype.getType().equals("youTubeVideo")) {
            ret = new YouTubeVideo(dtype);
        }
        else if(dtype.getType().equals("signature")) {
            ret = new Signature(dtype);
        }
        else if(dtype.getType().equals("location")) {
            ret = new Location(dtype);
        }
        else if(dtype.getType().equals("coordinates")) {
            ret = new Coordinates(dtype);
        }
        else if(dtype.getType().equals("inline")) {
            ret = new Root(dtype, wizard);
        }
        else if(dtype.getType().equals("outline")) {
            ret = new Outline(dtype);
        }
        else if(dtype.getType().equals("wizard")) {
            ret = new Wizard(dtype);
        }
        else if(dtype.getType().equals("multiple")) {
            ret = new Multiple(dtype);
        }
        else if(dtype.getType().equals("userOutline")) {
            ret = new UserOutline(dtype);
        }
        else if(dtype.getType().equals("title")) {
            ret = new Title(dtype);
        }
        else if(dtype.getType().equals("string")) {
            ret = new StringDetail(dtype);
        }
        else if(dtype.getType().equals("email")) {
            ret = new EmailDetail(dtype);
        }
        else if(dtype.getType().equals("number") || dtype.getType().equals("numberString")) {
            ret = new NumberDetail(dtype);
        }
        else if(dtype.getType().equals("numberPunctuation") || dtype.getType().equals("fraction") || dtype.getType().equals("decimal")) {
            ret = new DecimalDetail(dtype);
        }
        else if(dtype.getType().equals("currency")) {
            ret = new CurrencyDetail(dtype);
        }
        else if(dtype.getType().equals("phone")) {
            ret = new PhoneDetail(dtype);
        }
        else if(dtype.getType().equals("boolean")) {
            ret = new BooleanDetail(dtype);
        }
        else if(dtype.getType().equals("date")) {
            ret = new DateDetail(dtype);
        }
        else if(dtype.getType().equals("dateTime")) {
            ret = new DateTimeDetail(dtype);
        }
        else if(dtype.getType().equals("time")) {
            ret = new TimeDetail(dtype);
        }
        else if(dtype.getType().equals("menu")) {
            ret = new Menu(dtype);
        }
        else if(dtype.getType().equals("item") && parent.getDetailType().getType().equals("selectMany")) {
            ret = new SelectManyItem(dtype);
        }
        else if(dtype.getType().equals("item")) {
            ret = new Item(dtype);
        }
        else if(dtype.getType().equals("menuItem")) {
            ret = new Item(dtype);
        }
        else if(dtype.getType().equals("selectOne")) {
            ret = new SelectOne(dtype);
        }
        else if(dtype.getType().equals("selectUser")) {
            ret = new SelectUser(dtype);
        }
        else if(dtype.getType().equals("selectMany")) {
            ret = new SelectMany(dtype);
        }
        else if(dtype.getType().equals("text")) {
            ret = new TextDetail(dtype);
        }
        else if(dtype.getType().equals("audio")) {
            ret = new AudioRecorder(dtype);
        }
        else if(dtype.getType().equals("loginCode")) {
            ret = new LoginCode(dtype);
        }
        else if(dtype.getType().equals("hasMany")) {
            ret = new ManyToMany(dtype);
        }
        else if(dtype.getType().equals("refersTo")) {
            ret = new ManyToOne(dtype);
        }
        else if(dtype.getType().equals("copyFrom")) {
            ret = new CopyFrom(dtype);
        }
        else if(dtype.getType().equals("ownsMany")) {
            // An ownsMany field gets an interactive OneToMany only when integrated is explicitly
            // true; a null or false flag gives a HiddenDetail instead.
            if(dtype.getIntegrated() != null && dtype.getIntegrated()) {
                ret = new OneToMany(dtype, activity);
            }
            else {
                ret = new HiddenDetail(dtype);
            }
        }
        else if(dtype.getType().equals("scan")) {
            ret = new Scanner(dtype);
        }
        else {
            ret = new Wrapper(dtype);
            ret.activityClass =DetailView.class;
            Log.w(TAG, "Unsupported DetailType: " + dtype.getType());
        }

        for (DetailType dt : dtype.getDetailTypes()) {
            // children of a wizard are always shown as wizard steps
            boolean dtWizard = dtype.getType().equals("wizard") ? true
                    : wizard;
            // The parent is passed in so the child can look at it while its type is chosen. The
            // field is assigned again before determineActivity(), which may depend on the parent.
            DetailTypeWrapper dtw = factory(dt, dtWizard, values, report, ret, activity);
            dtw.parent = ret;
            dtw.determineActivity();
            ret.details.add(dtw);
        }

        // A non-null value map, even an empty one, marks the tree as editing an existing report.
        ret.creating = true;
        if (values != null) {
            ret.creating = false;
        }
        ret.setWizard(wizard);
        ret.setHideInEdit(dtype.isHideInEdit());
        ret.setHideInCreate(dtype.isHideInCreate());
        // The defaults from the definition are set first, so the setValue call below can replace
        // them with saved data when a match exists.
        ret.value = dtype.getValue();
        ret.selection = dtype.getSelection();
        ret.detail = null;
        ret.setValue(values, report);
        return ret;
    }

	/**
	 * Fills values with every detail in the tree, depth first, keyed by its trimmed detail type
	 * id. A detail whose id is already a key is skipped along with its children, so the first
	 * occurrence wins. Example: details [A(id "5", children [B(id "7")])] give {"5"→A, "7"→B}.
	 */
	public static void makeValueMap(Map<String, Detail> values,
			List<Detail> details) {
		for (Detail detail : details) {
			if (!values.containsKey(detail.getDetailType()) && detail != null) {
				values.put(detail.getDetailType().trim(), detail);
				makeValueMap(values, detail.getDetails());
			}
		}
	}

    /**
     * Reloads saved values from a report into an existing tree, without rebuilding the wrappers.
     */
    public static void setValues(DetailTypeWrapper dtw, Report r) {
        Map<String, Detail> values = new HashMap<String, Detail>();
        makeValueMap(values, r.getDetails());
        setValues(dtw, values, r);
    }

	/**
	 * Pre-order walk: each wrapper loads its own value before its children load theirs, and all of
	 * them share the one map.
	 */
	private static void setValues(DetailTypeWrapper dtw, Map<String, Detail> values, Report r) {
		dtw.setValue(values, r);
		for (DetailTypeWrapper child : dtw.getDetails()) {
			setValues(child, values, r);
		}
	}

	
	/**
	 * Shows the red warning icon on the row when this wrapper has a submit warning, and otherwise
	 * hides the icon view entirely. A row without that view is left alone.
	 */
	private void setIcon(Activity activity, ImageView iv, DetailTypeWrapper dtw) {
        Log.d(TAG, "dtw Type: " + dtw.getDetailType().getType());
        Log.d(TAG, "imageView: " + iv);

				if(iv == null) {
					return;
				}

		    	AppOrderApplication aoa = (AppOrderApplication) activity.getApplication();

		        if (dtw.hasSubmitWarning()) {
				    iv.setImageDrawable(activity.getDrawable(R.drawable.ic_warning_red_24dp));
        		}
        		else {
        			iv.setVisibility(View.GONE);
        		}
			
	}

	protected void setWizard(boolean wizard) {
		this.wizard = wizard;
	}
	
	
	/**
	 * Looks up the saved Detail by this definition's id and clears both value and selection before
	 * filling one of them. A saved value that is null, blank or the text "null" counts as empty,
	 * and then the selection is used instead. For example, value "" and selection "42" give
	 * selection = 42L and value = null. A non-numeric selection string makes Long.parseLong throw
	 * NumberFormatException. When no Detail matches, the defaults from the factory stay as they
	 * are.
	 */
	protected void setValue(Map<String, Detail> values, Report r) {
		if (values != null) {
			Detail dt = values.get(detailType.getId().toString().trim());
			if (dt != null) {
				detail = dt;
				value = null;
				selection = null;
				if (dt.getValue() == null || dt.getValue().trim().equals("")
						|| dt.getValue().trim().equals("null")) {
					if (dt.getSelection() != null && !dt.getSelection().trim().equals("") && !dt.getSelection().equals("null")) {
						selection = Long.parseLong(detail.getSelection());
						Log.d(TAG, String.format("setting selection %s=%d",
								detailType.getId().toString(), selection));
					}
				} else {
					value = detail.getValue();
					Log.d(TAG, String.format("setting value %s=%s", detailType
							.getId().toString(), value));
				}
			}
		}
	}

    public Class getActivityClass() {
		return activityClass;
	}

	public List<DetailTypeWrapper> getDetails() {
		return details;
	}

	public void setDetails(List<DetailTypeWrapper> details) {
		this.details = details;
	}

	/**
	 * Subclasses can override this to limit which children are searched when collecting photos and
	 * audio; here it returns all children.
	 */
	public List<DetailTypeWrapper> getSelectedDetails() {
		return getDetails();
	}

	public DetailTypeWrapper getParent() {
		return parent;
	}

	public void setParent(DetailTypeWrapper parent) {
		this.parent = parent;
	}

	public String getInputFormatWarning() {
		return inputFormatWarning;
	}

	public void setInputFormatWarning(String inputFormatWarning) {
		this.inputFormatWarning = inputFormatWarning;
	}


	public DetailType getDetailType() {
		return detailType;
	}

	public Detail getDetail() {
		return detail;
	}

	/**
	 * Subclasses read their answer out of the activity's views; the boolean result is decided by
	 * each subclass.
	 */
	public abstract boolean getValue(Activity activity);

	public abstract void setValue(Activity activity);
	
	public void select(int position, Activity activity, View view){};

	public void resume(Activity activity){}

	public void start(Activity activity){}

	public void stop(Activity activity){}

	public boolean interceptBackButton(Activity activity, boolean edit){return false;}

	/**
	 * Returns an error message only when the field is required (a null flag counts as not
	 * required), is hidden in neither edit nor create mode, and has a blank text value. Example: a
	 * required field named "Quantity" with value "  " gives "Quantity is required.". Otherwise it
	 * returns null. Only value is checked here, not selection.
	 */
	public String required(Activity activity) {
        Log.d(TAG, "required() called");
        Log.d(TAG, "DetailType: " + detailType.getName());
        Log.d(TAG, "required: " + detailType.getRequired());
        Log.d(TAG, "isHideInCreated: " + detailType.isHideInCreate());
            if(detailType.getRequired() != null && detailType.getRequired() == true && !detailType.isHideInEdit() && !detailType.isHideInCreate()) {
                if(value == null || value.trim().equals("")) {
                    return String.format("%s is required.", detailType.getName());
                }
            }
		return null;
	}

	/**
	 * Uses equals, so it depends on how subclasses define equality. Reaching the target wrapper
	 * returns the sentinel instead of checking it.
	 */
	public String required(Activity activity, DetailTypeWrapper dtw) {
        if(equals(dtw)) {
            return FOUND_UP_TO_DETAIL;
        }
        else {
            return required(activity);
        }
	}


	/**
	 * Returns true when the definition's phone flag is false, or when a display-only field has a
	 * blank value. For example, phone=true, displayOnly=true and value "" gives true. The phone
	 * and displayOnly getters are unboxed here, so they must not be null.
	 */
	public boolean skip(Activity activity) {
		boolean dontSkip = getDetailType().getPhone();

		boolean displayWithoutValue = (getDetailType().getDisplayOnly() && (getValue() == null || getValue().trim().equals("")));
        boolean missingValueAllowed = getDetailType().isHideInCreate() || getDetailType().isHideInEdit();


        Log.d(TAG, "hide: " + missingValueAllowed);
        Log.d(TAG, "isHideInCreate: " + isHideInCreate());
        Log.d(TAG, "isHideInEdit: " + isHideInEdit());
		boolean skip = !dontSkip || displayWithoutValue;

		return skip;
	}

	/**
	 * Returns the suggestion text only while the field has no text value; a blank suggestion
	 * returns null. proceed() uses this to ask the user to confirm before going on without an
	 * answer.
	 */
	public String suggested() {
		if (detailType.getSuggested() != null
				&& !detailType.getSuggested().trim().equals("")){
			if(value == null || value.trim().equals("")) {
				return detailType.getSuggested();
			}
		}
		return null;
	}

	/**
	 * When this is the last child, the move is passed up to the parent. Inside a wizard it moves
	 * to the next sibling, and a sibling that skip() approves is passed over by calling next() on
	 * it, which may go on up the tree. Outside a wizard it reopens the parent's screen with
	 * CLEAR_TOP, so the screens stacked above it are removed. In both launching cases the target
	 * is made current before the activity starts, so the new screen picks up the right wrapper.
	 * The parent must be non-null.
	 */
	public void next(Activity activity) {
		AppOrderApplication aoa = (AppOrderApplication) activity.getApplication();
        if (lastChild()) {
            parent.next(activity);
        } else {
        	if(parent.isWizard()) {

                DetailTypeWrapper next = parent.getDetails().get(
                        parent.getDetails().indexOf(this) + 1);
                if ( next.skip(activity)) {
                    next.next(activity);
                } else {
                    Intent intent = next.intent(activity);
                    aoa.getWorkingReportType().setCurrent(next);
                    activity.startActivityForResult(intent, DetailTypeWrapper.EDIT_DETAILS);
                }
            }
            else {
                Intent intent = parent.intent(activity);
                intent.putExtra(RETURN_FROM_WIZARD, "true");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                aoa.getWorkingReportType().setCurrent(parent);
                activity.startActivityForResult(intent, DetailTypeWrapper.EDIT_DETAILS);
            }
        }

	}
	
	/**
	 * Implicit intent when activityAction is set, for example package name plus an action suffix;
	 * otherwise an explicit intent for activityClass.
	 */
	public  Intent intent(Activity activity) {
        if(activityAction != null) {
            return new Intent(activity.getPackageName() + activityAction);
        }
		return new Intent(activity, activityClass);
	}

	/**
	 * Finds the sibling before this one in the parent's getOriginalDetails() list; it returns null
	 * for the first child or when this wrapper is not in the list.
	 */
	protected DetailTypeWrapper getPrevious() {
		int current = parent.getOriginalDetails().indexOf(this);
		DetailTypeWrapper previous = null;
		if(current > 0) {
			previous = parent.getOriginalDetails().get(current - 1);
		}
		return previous;
	}

	/**
	 * Finds the sibling after this one in the same list, or null when this is the last. If this
	 * wrapper is not in the list, indexOf gives -1, so the first sibling comes back.
	 */
	protected DetailTypeWrapper getNext() {
		int next = parent.getOriginalDetails().indexOf(this);
		next = next + 1;
		if(next < parent.getOriginalDetails().size()) {
			return parent.getOriginalDetails().get(next);
		}
		else {
			return null;
		}
	}

	/**
	 * A parent with no children gives false; otherwise the last entry of the parent's details is
	 * compared with equals.
	 */
	protected boolean lastChild() {
		if (parent.details.size() == 0) {
			return false;
		}
		return parent.details.get(parent.details.size() - 1).equals(this);
	}

	/**
	 * Follows parent links up to the wrapper that has no parent, which is the top of the tree
	 * built by factory.
	 */
	public DetailTypeWrapper getRoot() {
		DetailTypeWrapper dtw = this;
		while (dtw.parent != null){
			dtw = dtw.parent;
		}
		return dtw;
	}

	
	/**
	 * Builds the full row and then removes its value view, leaving only the name, the optional
	 * subtext and the help area for editing layouts.
	 */
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup details = getRowWithNameValue(activity);
		ViewGroup right = (ViewGroup) details.findViewById(androidx.legacy.v4.R.id.right);
		right.removeView(details.findViewById(R.id.value));
		return details;
	}

	/**
	 * Subclasses may override this so that sibling navigation uses a different list than
	 * getDetails(); here it is the same list.
	 */
	public List<DetailTypeWrapper> getOriginalDetails() {
		return details;
	}
	

	/**
	 * Unboxes the required flag, so unlike required(Activity) a null flag cannot be handled here.
	 */
	protected boolean isRequired() {
        if(detailType.getRequired()) {
            return true;
        }
        return false;
	}

	
	/**
	 * Shows the required marker when needed, then sets the field name in bold.
	 */
	protected void setName(ViewGroup details) {
		if(isRequired()) {
			details.findViewById(R.id.required).setVisibility(View.VISIBLE);
		}
        Log.d(TAG, "DetailType Type: " + detailType.getType());
        Log.d(TAG, "DetailType Name: " + detailType.getName());
        Log.d(TAG, "DetailType Name: " + detailType.getValue());
        Log.d(TAG, "hideInEdit: " + detailType.isHideInEdit());
        Log.d(TAG, "hideInCreate: " + detailType.isHideInCreate());
		((TextView) details.findViewById(R.id.name)).setText(detailType.getName());
		((TextView) details.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	/**
	 * Inflates a fresh row from detail_edit_row for each call. The subtext is shown only when it
	 * is non-empty, and the button view is always removed from the right-hand group.
	 */
	public ViewGroup getRowWithNameValue(Activity activity) {
		ViewGroup details = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		setName(details);
		
		if(detailType.getSubText() != null && !detailType.getSubText().equals("")) {
			TextView subText = (TextView) details.findViewById(R.id.subText);
			subText.setText(detailType.getSubText());
			subText.setVisibility(View.VISIBLE);
		}

		maybeAddInfo(details, activity);

		ViewGroup right = (ViewGroup) details.findViewById(androidx.legacy.v4.R.id.right);
		right.removeView(details.findViewById(R.id.button));
		return details;
	}
	
	protected String getDescription() {
		return detailType.getDescription();
	}
	
	/**
	 * Only a description that is not blank and not the text "null" turns on the help marker.
	 * Tapping the left part of the row then shows the text from getDescription() in a dialog, so
	 * subclasses that override getDescription change what the dialog shows.
	 */
	protected void maybeAddInfo(ViewGroup details, final Activity activity) {
		if(detailType.getDescription() != null && 
				!detailType.getDescription().trim().equals("") && !detailType.getDescription().trim().equals("null")) {
			details.findViewById(R.id.help).setVisibility(View.VISIBLE);
			details.findViewById(androidx.legacy.v4.R.id.left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder
					.setMessage(getDescription())
					.setPositiveButton("Ok",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();

				}
			});
		}
	}

	public String getValueTextPlusDescription(Activity activity) {
		return "";
	}

	/**
	 * Returns at most one row, holding the name and the text from getValueText() plus any warning
	 * icon; an empty list means skip() hid the field.
	 */
	public List<View> getReview(AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		if (!skip(activity)) {
			ViewGroup details = getRowWithNameValue(activity);
			maybeAddIcon(activity, details);
			TextView value = (TextView) details.findViewById(R.id.value);
			value.setText(getValueText(activity));
			views.add(details);
		}
		return views;
	}
	
	/**
	 * Display-only fields appear as review rows unless this field and all its descendants are
	 * blank. Other fields appear as a name-only row unless skipped, so the result can be an empty
	 * list.
	 */
	public List<View> getViews(AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		if(getDetailType().getDisplayOnly()) {
			if (!allBlank(activity)) {
				views =  getReview(activity);
			}
		}
		else if (!skip(activity)) {
			views.add(getRowWithName(activity));
		}
		return views;
	}
	
	public boolean customizeMenu(AppCompatActivity activity, android.view.Menu menu) {
		return false;
	}
	
	public void customizeView(AppCompatActivity activity){}
	
	public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		return false;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * A boolean is stored as the text "YES" or "NO".
	 */
	public void setValue(boolean value){
		this.value = value ? "YES" : "NO";
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getSelection() {
		return selection;
	}

	public void setSelection(Long selection) {
		this.selection = selection;
	}

	/**
	 * Hides both null and the text "null" by returning an empty string, which allBlank() relies
	 * on.
	 */
	public String getValueText(Activity activity) {
		if(value != null && !value.equals("null")) {
			return value;
		}
		return "";
	}

	public boolean hasSubmitWarning() {
        return hasSubmitWarning;
    }

    public void setHasSubmitWarning(boolean hasSubmitWarning) {
        this.hasSubmitWarning = hasSubmitWarning;
    }

    public String getSubmitWarning() {
        return submitWarning;
    }

    /**
     * Expects a non-null string; the flag read by setIcon() is set only when the text is
     * non-empty, and an empty string clears it.
     */
    public void setSubmitWarning(String submitWarning) {
        this.submitWarning = submitWarning;
        if(submitWarning.length() > 0) {
            setHasSubmitWarning(true);
        }
        else {
            setHasSubmitWarning(false);
        }
    }

	public void toXML(StringBuilder xml) {
		toXML_(xml);
	}

	/**
	 * Writes one Detail element with the definition id, an optional CDATA value, and the
	 * children's elements nested inside it in tree order. Example: value a]]>b is written as
	 * <![CDATA[a]]]]><![CDATA[>b]]>.
	 */
	protected void toXML_(StringBuilder xml) {
		xml.append(String.format("<Detail detailType=\"%d\">", getDetailType().getId()));
		if (getValue() != null) {
			xml.append("<![CDATA[");
			// a literal "]]>" would end the CDATA section early
			xml.append(getValue().replace("]]>", "]]]]><![CDATA[>"));
			xml.append("]]>");
		}
		for (DetailTypeWrapper dtw : getDetails()) {
			dtw.toXML(xml);
		}
		xml.append("</Detail>");
	}

	/**
	 * Writes the submission envelope: header attributes, referenced records, metadata elements,
	 * the device id, timestamps, the file count, the online flag, the last location, the task XML,
	 * the child details, and a CompletedActivities section. This is not read-only, because
	 * building the completed activities section also changes dates on the working report.
	 */
	public String toXML(WorkingReportType wrt, Context context) {
		AppOrderApplication aoa = (AppOrderApplication) context.getApplicationContext();
		StringBuilder xml = new StringBuilder();
		ReportType reportType = wrt.getReportType(context);
		// The reportId attribute is written only when an existing report is being edited, and it
		// carries its leading space so that the format string stays valid when it is empty.
		String reportId = wrt.getReport() != null ? String.format(" reportId=\"%s\"", wrt.getReport().getId()) : "";
		xml.append(String.format("<Report reportType=\"%d\" reportVersion=\"%s\"%s >", reportType.getId(), "1", reportId));
		for (WorkingReportType refersTo : wrt.getRefersToRecords()) {
			xml.append(refersTo.toXML(context));
		}
		if (wrt.getRefersToFieldId() != null) {
			xml.append(String.format("<refersToFieldId>%s</refersToFieldId>", wrt.getRefersToFieldId()));
		}
		if (wrt.getParent() != null) {
			xml.append(String.format("<parent>%s</parent>", wrt.getParent()));
		}
		if (wrt.getPerformBy() != null) {
			xml.append(String.format("<performBy>%s</performBy>", wrt.getPerformBy()));
		}
		String ownerPath = wrt.getOwnerPath(aoa);
		if (ownerPath != null) {
			xml.append(String.format("<owningReportPath>%s</owningReportPath>", ownerPath));
		}
		// The uuid element is written only when a return target is set, and its value comes from
		// converting the working report with toReport.
		if (wrt.getReturnTo() != null) {
			xml.append(String.format("<uuid>%s</uuid>", wrt.toReport(context).getUuid()));
		}
		xml.append(String.format("<swVersion>%s</swVersion>", Utilities.getVersionName(context)));
		xml.append(String.format("<model>%s</model>", Build.MODEL));
		xml.append(String.format("<os>%s</os>", Build.VERSION.RELEASE));
		// The string resource chooses the device identifier. "android_id" uses the secure
		// ANDROID_ID setting. Any other value reads the telephony device id on API 28 and lower,
		// and sends a new random UUID on later versions, so in that case the udid changes on every
		// call.
		if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
			xml.append(String.format("<udid>%s</udid>",
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		} else {
			String uuid = UUID.randomUUID().toString();
			Log.d(TAG, "createUnRegisteredUser: UUID: " + uuid);
			String deviceId;
			// the device id is no longer readable after Android 9
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
				Log.d(TAG, "userDeviceId: " + deviceId);
				if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
					deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			} else {
				deviceId = UUID.randomUUID().toString();
			}
			xml.append(String.format("<udid>%s</udid>", deviceId));
		}
		xml.append(String.format("<close>%b</close>", wrt.isClose()));
		xml.append(String.format("<start_utc>%s</start_utc>", wrt.getStartTime()));
		xml.append(String.format("<submit_utc>%s</submit_utc>", Utilities.utcTime()));
		xml.append(String.format("<qtyFiles>%d</qtyFiles>", qtyFiles()));
		// Writes the negation of the online check, so true means the report was built while
		// offline.
		xml.append(String.format("<offlineSubmit>%s</offlineSubmit>", !aoa.appIsOnline()));
		android.location.Location location = aoa.getLocation();
		if (location != null) {
			xml.append(String.format("<location>%s,%s</location>", location.getLatitude(),
					location.getLongitude()));
		}
		if (wrt.getTaskXml() != null) {
			xml.append(wrt.getTaskXml());
		}
		for (DetailTypeWrapper dtw : getDetails()) {
			dtw.toXML(xml);
		}
		// Only reports being edited get a CompletedActivities section. A completed date detail is
		// listed as an Activity and also marked completed in the current partial report. A date
		// detail with a new date is listed as a Reschedule, and the new date becomes the date in
		// both copies. A date detail that is neither is passed over by the continue.
		if (wrt.getReport() != null) {
			xml.append("<CompletedActivities>");
			boolean datesChanged = false;
			for (com.selriria.library.domain.DateDetail dateDetail : wrt.getReport().getDateDetails()) {
				if (dateDetail.isCompleted()) {
					xml.append(String.format("<Activity id='%s'/>", dateDetail.getId()));
					if (wrt.getCurrentPartialReport() != null
							&& wrt.getCurrentPartialReport().getDateDetail(dateDetail.getId()) != null) {
						wrt.getCurrentPartialReport().getDateDetail(dateDetail.getId()).setCompleted(true);
					}
				} else {
					if (dateDetail.getNewDate() == null) {
						continue;
					}
					xml.append(String.format("<Reschedule id='%s' date='%s'/>", dateDetail.getId(), dateDetail.getNewDate()));
					com.selriria.library.domain.DateDetail partialDateDetail = wrt.getCurrentPartialReport()
							.getDateDetail(dateDetail.getId());
					// The date has to be copied from newDate before newDate is cleared, or the new
					// date would be lost.
					partialDateDetail.setDate(dateDetail.getNewDate());
					partialDateDetail.setNewDate(null);
					dateDetail.setDate(dateDetail.getNewDate());
					dateDetail.setNewDate(null);
				}
				// Set for both completed and rescheduled entries, so that clearDates() runs after
				// the loop whenever either kind was written.
				datesChanged = true;
			}
			if (datesChanged) {
				wrt.clearDates();
			}
			xml.append("</CompletedActivities>");
		}
		return xml.append(REPORT_CLOSING_TAG).toString();
	}

	/**
	 * Total number of attachments: every image in each photo holder, plus one for each audio
	 * recorder that has a file. Example: two holders with 3 and 1 images and one recorded audio
	 * file give 5.
	 */
	private int qtyFiles() {
		int qty = 0;
		for (ImageHolder holder : findPhotos()) {
			qty += holder.getImages().size();
		}
		for (AudioRecorder recorder : findAudio()) {
			if (recorder.getAudioFile() != null) {
				qty++;
			}
		}
		return qty;
	}

	/**
	 * In the base class this only recurses through getSelectedDetails() and adds nothing itself.
	 */
	protected void findImageHolders(List<ImageHolder> holders) {
		for (DetailTypeWrapper dtw : getSelectedDetails()) {
			dtw.findImageHolders(holders);
		}
	}

	public List<ImageHolder> findPhotos() {
		List<ImageHolder> holders = new ArrayList<ImageHolder>(0);
		findImageHolders(holders);
		return holders;
	}

	/**
	 * Sets the whole subtree back to creating mode. Non-sticky fields go back to the definition's
	 * default value and selection, while sticky fields keep their last answer, which is carried
	 * into the next report.
	 */
	public void reset(Context context) {
		creating = true;
		if (!detailType.getSticky()) {
			value = detailType.getValue();
			selection = detailType.getSelection();
		}
		for (DetailTypeWrapper dtw : getDetails()) {
			dtw.reset(context);
		}
	}

	/**
	 * Searches the direct children only, and returns the first one whose subtype matches, or null.
	 */
	protected DetailTypeWrapper getBySubType(String subType) {
		for (DetailTypeWrapper dtw : getDetails()) {
			if (dtw.detailType.getSubType() != null && dtw.detailType.getSubType().equals(subType)) {
				return dtw;
			}
		}
		return null;
	}

	/**
	 * True only for a string that is non-null and has non-whitespace text.
	 */
	protected boolean valid(String s) {
		return s != null && !s.trim().equals("");
	}

	protected void findAudio(List<AudioRecorder> recorders) {
		for (DetailTypeWrapper dtw : getSelectedDetails()) {
			dtw.findAudio(recorders);
		}
	}

	public List<AudioRecorder> findAudio() {
		List<AudioRecorder> recorders = new ArrayList<AudioRecorder>(0);
		findAudio(recorders);
		return recorders;
	}

	/**
	 * Makes a new Review wrapper current before launching the Review screen, so that screen does
	 * not pick up the field that was being edited.
	 */
	protected void review(Activity activity) {
		Intent intent = new Intent(activity, Review.class);
		AppOrderApplication aoa = (AppOrderApplication) activity.getApplication();
		aoa.getWorkingReportType().setCurrent(new com.selriria.library.detail.Review(new DetailType("Review")));
		activity.startActivityForResult(intent, EDIT_DETAILS);
	}
	
	protected void determineActivity() {}

	public void requiredMissingAlert(Activity activity, String message) {
		 new AlertDialog.Builder(activity)
	     .setIcon(R.drawable.alert_dialog_icon)
	     .setTitle("Attention")
	     .setMessage(message)
	     .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	        	 
	         }
	     })
	     .show();
	}

	/**
	 * Returns true only when nothing is missing and no suggestion is pending. A missing required
	 * value shows an alert and returns false. A pending suggestion also returns false, but offers
	 * "Continue", which goes to the next wizard step when creating a new report in a wizard and to
	 * the review screen otherwise. "Enter" leaves the user on the field.
	 */
	public boolean proceed(final Activity activity) {
		String reason = required(activity);
		if(reason != null) {
			requiredMissingAlert(activity, reason);
			return false;
		}
		reason = suggested();
		if(reason != null) {
			 new AlertDialog.Builder(activity)
		     .setIcon(R.drawable.alert_dialog_icon)
		     .setTitle("Attention")
		     .setMessage(reason)
		     .setPositiveButton("Enter", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 
		         }
		     })
		     .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
		    	 public void onClick(DialogInterface dialog,
		    			 int whichButton) {
		    		 AppOrderApplication aoa = (AppOrderApplication) activity.getApplication();
		    		 if (isWizard() && aoa.getWorkingReportType().getReport() == null) {
		    			 next(activity);
		    		 } else {
		    			 review(activity);
		    		 }
		         }
		     })
		     .show();
			return false;
		}
		return true;
	}

	public void maybeAddIcon(Activity activity, ViewGroup details) {
        setIcon(activity, (ImageView) details.findViewById(R.id.detailSelectIcon), this);
	}

	/**
	 * Makes this wrapper current on the working report type, then opens its screen with the shared
	 * request code.
	 */
	public void editMe(Activity activity) {
		Intent intent = intent(activity);
		AppOrderApplication aoa = (AppOrderApplication) activity.getApplication();
		aoa.getWorkingReportType().setCurrent(this);
		activity.startActivityForResult(intent, EDIT_DETAILS);
	}

	/**
	 * Relies on the clicked view's context being an Activity.
	 */
	public View.OnClickListener getActivitySelectedListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = (Activity) v.getContext();
				editMe(activity);
			}
		};
	}

	
	public String toString() {
		return detailType.getName();
	}

    /**
     * Pre-order depth-first search that returns the first wrapper in the subtree whose definition
     * id equals the argument, or null.
     */
    public DetailTypeWrapper findDetailTypeById(Long id){
        if (detailType.getId().equals(id)){
            return this;
        }
        else{
            DetailTypeWrapper ret = null;
            for (DetailTypeWrapper dt : details){
                ret = dt.findDetailTypeById(id);
                if (ret != null){
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Parses the id first, so a non-numeric string throws NumberFormatException instead of
     * returning null.
     */
    public DetailTypeWrapper findDetailTypeById(String id){
        return findDetailTypeById(Long.parseLong(id));
    }

    /**
     * Same search order as findDetailTypeById, matching the type string, such as the first "photo"
     * in the subtree.
     */
    public DetailTypeWrapper findDetailTypeByType(String type){
        if (detailType.getType().equals(type)){
            return this;
        }
        else{
            DetailTypeWrapper ret = null;
            for (DetailTypeWrapper dt : details){
                ret = dt.findDetailTypeByType(type);
                if (ret != null){
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Same search order, matching the display name exactly; the name of each visited definition
     * must be non-null.
     */
    public DetailTypeWrapper findDetailTypeByName(String name){
        if (detailType.getName().equals(name)){
            return this;
        }
        else{
            DetailTypeWrapper ret = null;
            for (DetailTypeWrapper dt : details){
                ret = dt.findDetailTypeByName(name);
                if (ret != null){
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * True only when this wrapper and every descendant show empty text through getValueText(); the
     * first non-empty one stops the walk.
     */
    public boolean allBlank(Activity activity){
        if(!getValueText(activity).equals("")){
            return false;
        }
        for(DetailTypeWrapper dt : details){
            if(!dt.allBlank(activity)){
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds a domain Detail tree in the same shape as this wrapper tree. The id and the
     * selection are written as decimal strings, and a null selection stays null.
     */
    public Detail toDetail() {
        Detail detail = new Detail();
        detail.setDetailType(""+detailType.getId());
        detail.setValue(value);
        detail.setSelection(selection != null ? ""+selection : null);
        for(DetailTypeWrapper dtw : details) {
            detail.getDetails().add(dtw.toDetail());
        }
        return detail;
    }

    /**
     * Copies only this wrapper's value and selection; children and the saved detail are not
     * changed.
     */
    public void copy(DetailTypeWrapper dtw) {
        this.value = dtw.value;
        this.selection = dtw.selection;
    }

	public void releaseActivityData() {}
	
	public boolean isSelector() {
		return false;
	}

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }
}
