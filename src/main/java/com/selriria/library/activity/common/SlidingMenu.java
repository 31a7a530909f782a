/*
 * Left-side drawer menu for the home screen, built on the slidingmenu library. The constructor
 * sets the sliding behaviour, attaches the drawer to the activity, inflates home_menu and fills it
 * with rows, each followed by a separator. The rows added depend on the user's home screen style:
 * with HOME_SCREEN_MENU_BUTTONS only settings, tools, share and logout appear, and the other
 * styles leave out the row for the view that is already showing. Rows whose text depends on the
 * report type, filter or sort are tagged so that reportTypeChanged can find them later and refresh
 * their titles and visibility.
 */
package com.selriria.library.activity.common;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.CalendarDay;
import com.selriria.library.activity.Filter;
import com.selriria.library.activity.Filter2;
import com.selriria.library.activity.PunchClock;
import com.selriria.library.activity.ReportList;
import com.selriria.library.activity.ReportMap;
import com.selriria.library.activity.SetReportType;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.Sort;
import com.selriria.library.activity.Tools;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.dialog.LogoutDialog;

/**
 * It shares its simple name with the library class it extends, so the library type is written
 * fully qualified throughout.
 */
public class SlidingMenu extends com.slidingmenu.lib.SlidingMenu {

	static final String TAG = com.selriria.library.activity.common.SlidingMenu.class.toString();	
	
	/**
	 * Tags looked up with findViewWithTag in reportTypeChanged. findViewWithTag returns the first
	 * match, so each tag must appear on only one view in the menu.
	 */
	static final String REPORT_TYPE_VIEW = "REPORT_TYPE_VIEW";
	static final String FILTER_VIEW = "FILTER_VIEW";
	static final String ADD_NEW_MENU_ITEM = "ADD_NEW_MENU_ITEM";
	static final String SORT_VIEW_SEPARATOR = "SORT_VIEW_SEPARATOR";
	static final String FILTER_VIEW_SEPARATOR = "FILTER_VIEW_SEPARATOR";
	static final String SORT_VIEW = "SORT_VIEW";
	
	AppCompatActivity activity = null;
	
	/**
	 * Built in the constructor before build runs, because build asks it for the punch-clock check,
	 * the filter and sort text, and the actions behind the New and Clone rows.
	 */
	FieldOfficerCore fieldOfficerCore;
	
	public SlidingMenu(AppCompatActivity a) {
		
		super(a);
		
		activity = a;				
		fieldOfficerCore = new FieldOfficerCore(a);
		
		setMode(com.slidingmenu.lib.SlidingMenu.LEFT);
				
		setTouchModeAbove(com.slidingmenu.lib.SlidingMenu.TOUCHMODE_FULLSCREEN);
		setShadowWidthRes(R.dimen.shadow_width);
        setShadowDrawable(R.drawable.shadow);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// At 0.35 the content behind the drawer dims only partly as the drawer opens.
		setFadeDegree(0.35f);             		       		

		// The drawer is attached in content mode, below the activity's action bar, which configure
		// then updates.
		attachToActivity(a, com.slidingmenu.lib.SlidingMenu.SLIDING_CONTENT);
							
		// build finds the menu container through activity.findViewById(R.id.homeMenu), so the menu
		// layout has to be set and attached before build runs.
		setMenu(R.layout.home_menu);
		
		build();
		configure();		
	}
	
	/**
	 * The up arrow is hidden while the drawer is open and shown again when it closes; it is also
	 * shown at start, when the drawer is closed.
	 */
	private void configure () {
		
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);				
		
		setOnClosedListener(new OnClosedListener() {

			@Override
			public void onClosed() {
				
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);								
			}});
		
		setOnOpenedListener(new OnOpenedListener() {

			@Override
			public void onOpened() {

				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);								
			}});
	}
	
	private void build() {
		
		AppOrderApplication appOrderApplication   = (AppOrderApplication) activity.getApplication();
		
		ViewGroup layout = (ViewGroup)activity.findViewById(R.id.homeMenu);
		     		
		// Each non-button style skips the row for its own view. For example, HOME_SCREEN_MAP_VIEW
		// skips Map but still adds New and List, and HOME_SCREEN_NEW_VIEW skips New.
		int homeScreenStyle = appOrderApplication.getSettings().getHomeScreen();					
						
		if (homeScreenStyle != UserSettings.HOME_SCREEN_MENU_BUTTONS) {
			addReportType(layout, appOrderApplication);
			addFilter(layout, appOrderApplication);
			addSort(layout, appOrderApplication);		
			// Because the New row can be missing, reportTypeChanged checks the ADD_NEW_MENU_ITEM
			// lookup for null before using it.
			if (homeScreenStyle != UserSettings.HOME_SCREEN_NEW_VIEW) addNew(layout, appOrderApplication);			
			addClone(layout, appOrderApplication);
			if (homeScreenStyle != UserSettings.HOME_SCREEN_MAP_VIEW) {
				
				addMap(layout, appOrderApplication);
			}
			
			if (homeScreenStyle != UserSettings.HOME_SCREEN_LIST_VIEW) addList(layout, appOrderApplication);			
	        addCalendar(layout, appOrderApplication);	        
	        // The Punch Clock row is added only when fieldOfficerCore reports that the app has
	        // one.
	        if (fieldOfficerCore.appHasPunchClock(false))
	        	addPunchClock(layout, appOrderApplication);
	     }
		
		addSettings(layout, appOrderApplication);
		addTools(layout, appOrderApplication);
		addShare(layout, appOrderApplication);
		addLogout(layout, appOrderApplication);
	}
	
    /**
     * The broadcast action is the package name joined directly to the suffix with no separator,
     * for example "pkg" gives "pkgINTENT_REPORT_LIST_CRITERIA_CHANGED"; a receiver must build the
     * same string.
     */
    private void reportListCriteriaChanged () {
    	  	
  		Intent intent = new Intent();
   		intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
   		activity.sendBroadcast(intent);				
	}
		
	private void settings() {
		
		Intent intent = new Intent(activity, Settings.class);

		activity.startActivity(intent);
	}
	
	/**
	 * The row shows "Type [name]" for the current report type and opens SetReportType when tapped;
	 * its tag lets reportTypeChanged refresh the name.
	 */
	private void addReportType(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		
		setSpinnerIcon(v, R.drawable.document_properties, getTypeString(appOrderApplication));
		
		
		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
        		Intent intent = new Intent(activity, SetReportType.class);			
        		activity.startActivity(intent);        		
            }
			});
        
		v.setTag(REPORT_TYPE_VIEW);
		
        layout.addView(v);   
        
 		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
		
	private String getTypeString(AppOrderApplication appOrderApplication) {
		
		return String.format("Type [%s]", appOrderApplication.getReportType().getName());
	}
	
	private void addFilter(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		v.setTag(FILTER_VIEW);
		
		setSpinnerIcon(v, R.drawable.filter, getFilterString());				
		
		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {			
            	
            	// A filter string resource of "true" selects the Filter2 screen; any other value
            	// opens Filter.
            	if (activity.getString(R.string.filter).equals("true"))
            		activity.startActivity(new Intent(activity, Filter2.class));
            	else
            		activity.startActivity(new Intent(activity, Filter.class));
            }
        });
				
		// typeId is 1 when the report type has a zone record type id and 0 otherwise. The row is
		// hidden for "record" types, and also for users whose role is not above a plain user when
		// typeId is 0. For example, a plain user on a non-record type with no zone id sees no
		// Filter row, but the same user sees it once a zone id is present.
		int typeId = appOrderApplication.getReportType().getZoneRecordTypeId() != null ? 1 : 0;
		
		if (appOrderApplication.getReportType().getType().equals("record") || 
				(!fieldOfficerCore.userRoleGreaterThanUser() &&
				 typeId == 0)) {
			
				v.setVisibility(View.GONE);
		}
		
        layout.addView(v);
        
 		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
 		
 		// The separator copies the row's visibility so a hidden row leaves no stray divider;
 		// reportTypeChanged keeps the two in step.
 		separator.setVisibility(v.getVisibility());
 		separator.setTag(FILTER_VIEW_SEPARATOR);
 		
		layout.addView(separator);		
	}

	private String getFilterString() {
		
		return String.format("Filter [%s]", fieldOfficerCore.getFilterString());
	}

	/**
	 * The Sort row has no visibility rule, and reportTypeChanged forces it visible.
	 */
	private void addSort(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		v.setTag(SORT_VIEW);		
		setSpinnerIcon(v, R.drawable.sort, getSortString());		
		
		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {			
            	
            	activity.startActivity(new Intent(activity, Sort.class));
            }
        });
		
        layout.addView(v);
        
 		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
 		
 		separator.setVisibility(v.getVisibility());
 		separator.setTag(SORT_VIEW_SEPARATOR);
 		
		layout.addView(separator);		
	}
	
	private String getSortString() {
		
		return String.format("Sort [%s]", fieldOfficerCore.getSortString());
	}
		
	private void addNew(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);
		v.setTag(ADD_NEW_MENU_ITEM);
				
		setIconAndTitle(v, R.drawable.list_add, addNewTitle(appOrderApplication));

		v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	
            	// Tapping the row hands record creation to fieldOfficerCore; the menu does nothing
            	// else.
            	fieldOfficerCore.createRecord();            	
            }
        });
		
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);       
		layout.addView(separator);		
	}
	
	private String addNewTitle(AppOrderApplication appOrderApplication) {
		
		// For example, a report name of "Order" gives the title "New Order"; reportTypeChanged
		// rebuilds it when the type changes.
		return "New " + appOrderApplication.getReportType().getReportName();
	}
	
	private void addClone(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		setIconAndTitle(v, R.drawable.edit_copy, "Clone Last");

		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
            	// "Clone Last" starts a new report through fieldOfficerCore with this activity.
            	fieldOfficerCore.startNewReport(activity); 
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);
	}
		
	private void addList(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		setIconAndTitle(v, R.drawable.list, "List");
		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

            	Intent intent = new Intent(activity, ReportList.class);
    			
    			activity.startActivity(intent);
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	private void addMap(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		setIconAndTitle(v, R.drawable.map, "Map");
		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

            	Intent intent = new Intent(activity, ReportMap.class);
    			
    			activity.startActivity(intent);
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	private void addCalendar(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		setIconAndTitle(v, R.drawable.x_office_calendar, "Calendar");
		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
        		Intent intent = new Intent(activity, CalendarDay.class);			
        		activity.startActivity(intent);        		
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	private void addPunchClock(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		setIconAndTitle(v, R.drawable.punch_clock, "Punch Clock");
		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
        		Intent intent = new Intent(activity, PunchClock.class);			
        		activity.startActivity(intent);        		
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	private void addSettings(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		setIconAndTitle(v, R.drawable.ic_action_settings, "Settings");

		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
        		settings();            		
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	private void addTools(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		setIconAndTitle(v, R.drawable.ic_action_tools, "Tools");

		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
        		Intent intent = new Intent(activity, Tools.class);			
        		activity.startActivity(intent);            		
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	private void addShare(ViewGroup layout, final AppOrderApplication app) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		// The title includes the app_name string resource, and the tap hands sharing to the
		// application object.
		setIconAndTitle(v, R.drawable.ic_action_share, String.format("Share %s", activity.getString(R.string.app_name)));

		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	
        		app.share(activity);
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	private void addLogout(ViewGroup layout, final AppOrderApplication appOrderApplication) {
		
		View v = View.inflate(activity, R.layout.home_menu_row, null);         
		
		// The row title includes the username from the application's startup data, read once when
		// the menu is built.
		setIconAndTitle(v, R.drawable.ic_action_exit, String.format("Logout [%s]", appOrderApplication.getStartupData().getUsername()));

		v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

            	FragmentManager fm = activity.getSupportFragmentManager();
          	       
            	LogoutDialog alert = new LogoutDialog();
	            
            	// Any exception from showing the dialog is printed and swallowed, so the tap does
            	// nothing further and the drawer stays as it is.
            	try {
            		
            		alert.show(fm, "");}
	            	
	            catch (Exception e) { e.printStackTrace();}	            
            }
        });
        
        layout.addView(v);
        
		View separator = View.inflate(activity, R.layout.home_menu_separator, null);
		layout.addView(separator);		
	}
	
	/**
	 * An icon id of 0 or below skips setting the image, so the row keeps whatever icon the row
	 * layout defines.
	 */
	private void setIconAndTitle(View v, int icon, String title) {
		
        if (icon > 0) {
        	
			ImageView imageView = (ImageView)v.findViewById(R.id.row_icon);
			imageView.setImageResource(icon);
        }
            
		TextView textView = (TextView)v.findViewById(R.id.row_title);
		textView.setText(title);
	}
	
	/**
	 * Used for the tagged rows. A null title hides the title view instead of setting text; the
	 * icon is always set.
	 */
	private void setSpinnerIcon(View v, int icon, String title) {
		
		if (title == null) {
			v.findViewById(R.id.row_title).setVisibility(View.GONE);
		} else {
		
			TextView textView = (TextView)v.findViewById(R.id.row_title);
			textView.setText(title);
		}
		
		ImageView imageView = (ImageView)v.findViewById(R.id.row_icon);
		imageView.setImageResource(icon);
	}
	
	private void logout() {
		
		fieldOfficerCore.logOut();
	}
	
	/**
	 * Refreshes the tagged rows after the report type changes. The report type and New rows are
	 * null-checked because some home screen styles leave them out.
	 */
	public void reportTypeChanged() {
				
		AppOrderApplication appOrderApplication   = (AppOrderApplication) activity.getApplication();	
									
		View homeMenu = activity.findViewById(R.id.homeMenu);
		
		View reportView = homeMenu.findViewWithTag(REPORT_TYPE_VIEW);
		if(reportView != null)
			((TextView)reportView.findViewById(R.id.row_title)).setText(getTypeString(appOrderApplication));
		
		View filterView = homeMenu.findViewWithTag(FILTER_VIEW);
		View filterSeparator = homeMenu.findViewWithTag(FILTER_VIEW_SEPARATOR);
		// Same visibility rule as in addFilter, so a refresh gives the result the row would have
		// had if the menu had been built for this type.
		int typeId = appOrderApplication.getReportType().getZoneRecordTypeId() != null ? 1 : 0;
		
		if (appOrderApplication.getReportType().getType().equals("record") || 
				(!fieldOfficerCore.userRoleGreaterThanUser() &&
				 typeId == 0)) {
			filterView.setVisibility(View.GONE);			
		}
		else{
			filterView.setVisibility(View.VISIBLE);			
			((TextView)filterView.findViewById(R.id.row_title)).setText(getFilterString());
		}
		
		// The filter separator follows the row again after the visibility change.
		filterSeparator.setVisibility(filterView.getVisibility());
		
		View sortView = homeMenu.findViewWithTag(SORT_VIEW);
		// Sort is always made visible and given the current sort text.
		sortView.setVisibility(View.VISIBLE);
		((TextView)sortView.findViewById(R.id.row_title)).setText(getSortString());

		View addNewView = homeMenu.findViewWithTag(ADD_NEW_MENU_ITEM);
		if(addNewView != null)
			((TextView)addNewView.findViewById(R.id.row_title)).setText(addNewTitle(appOrderApplication));
	}
}
