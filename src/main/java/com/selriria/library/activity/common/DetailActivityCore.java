/*
 * Shared logic for a detail-editing screen: the host activity passes itself to the constructor and
 * forwards its lifecycle, menu and result callbacks here. onCreate takes the current detail from
 * the application's working report type, applies the report type's colors, title and logo, and
 * then lets the detail customize the view. onResume loads field values into the view and registers
 * an upload-complete receiver; onPause saves the values back and unregisters it. The options menu
 * is built and dispatched with the detail getting the first say. submit validates, uploads and
 * arms a waiting flag so the receiver shows a completion dialog once, and onActivityResult passes
 * RESULT_FIRST_USER back up the chain of screens.
 */
package com.selriria.library.activity.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.About;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.detail.Multiple;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.utility.DialogUtility;

/**
 * Common DetailActivity routines that customize the view and the options menu
 * based on the report type being edited
 */
public class DetailActivityCore {
	    
	    /**
	     * Request code for child detail screens; onActivityResult acts only on results that carry
	     * it.
	     */
	    public  static final int EDIT_DETAILS = 300;
	    /**
	     * Broadcast action the upload receiver listens for; the receiver reads "reportId" and
	     * "msg" extras from it.
	     */
	    public  static final String INTENT_UPLOAD_COMPLETE = "com.selriria.intent.UPLOAD_COMPLETE";
	    
		private static final String TAG = DetailActivityCore.class.toString();			
	    
		/**
		 * Host screen; it is cast to AppOrderApplication through getApplication, and in submit the
		 * activity itself is cast to DetailActivityCoreHolder, so the host must be one.
		 */
		private AppCompatActivity activity;                              
		/**
		 * Null until onCreate or setDetail runs; most methods below dereference it without a
		 * check.
		 */
		private DetailTypeWrapper detail;       
		/**
		 * Set in submit from the new UploadReport, then overwritten with the broadcast's
		 * "reportId" extra when the upload completes.
		 */
		private String uploadedReportId         = null;    	
		/**
		 * Set through setWaitingOnUpload with the result of the upload call in submit; cleared
		 * once the completion dialog is shown.
		 */
		private boolean waitingOnUpload 		= false;              
		
	    private BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {

			@Override
	        public void onReceive(Context context, Intent intent) {
					
					// Broadcasts that arrive while no upload is pending are ignored. Clearing the
					// flag afterwards means a repeated broadcast does not open a second dialog.
					if (waitingOnUpload) {

						uploadedReportId = intent.getStringExtra("reportId");
							
						Log.d(TAG, String.format("mUploadCompleteReceiver %s %s", 
								intent.getStringExtra("msg"), uploadedReportId));

						// The progress dialog is hidden first so the completion dialog is not left
						// behind it.
						DialogUtility.hideProgressDialog(activity);
						DialogUtility.showUploadCompleteDialog(activity, intent.getStringExtra("msg"));
							
						waitingOnUpload = false;
					}
	        }
	    };
	    
	    /**
	     * Built once and reused by every registerReceiver call in onResume.
	     */
	    private IntentFilter mUploadCompleteIntent = new IntentFilter(INTENT_UPLOAD_COMPLETE);

	    public DetailActivityCore (AppCompatActivity activity) {

	        this.activity = activity;
	    }
	    
	    public AppCompatActivity getActivity() {
	        
	        return activity;
	    }
	    
	    public void setActivity (AppCompatActivity activity) {
	        
	        this.activity = activity;
	    }
	    
	    public DetailTypeWrapper getDetail() {
	        
	        return detail;
	    }
	    
	    public void setDetail(DetailTypeWrapper detail) {
	        
	        this.detail = detail;
	    }
	
	    /**
	     * A layoutId of -1 means the detail supplies its own layout, so no content view is set
	     * here and only the window and action bar are styled.
	     */
	    public void onCreate(int layoutId) {
	        
	        AppOrderApplication appOrderApplication   = (AppOrderApplication) activity.getApplication();        
			
			// With no report type there is nothing to show: the screen finishes with no detail.
			if (appOrderApplication.getReportType() == null) {					
				activity.finish();
				return;
			}						
	        	        
	        // The report type stores colors as hex without the leading "#". For example "FFFFFF"
	        // becomes "#FFFFFF" for Color.parseColor, which throws IllegalArgumentException on a
	        // malformed value.
	        String background = appOrderApplication.getReportType().getBackgroundColor();			

	        // Set layout  (if the detail does not provide it's own layout)
			
			if (layoutId != -1) {
				
				View view = View.inflate(activity, layoutId, null);            	            
	            activity.setContentView(view);
	            
		        // When the background_image string resource is "true", the decor view gets the
		        // image; otherwise the inflated view gets the report type color. The same switch
		        // is applied again to the decor view below, so it also covers a detail that
		        // supplied its own layout.
		        if (activity.getString(R.string.background_image).equals("true")) {					
		        	activity.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_img);
		        }
		        else
		        	view.setBackgroundColor(Color.parseColor("#" + background));
			}						
			
			// Pick up the current detail from the working report type

			detail = (appOrderApplication).getWorkingReportType().getCurrent();
						
			// Color the action bar with the report type's nav bar color
			
			String navBar = appOrderApplication.getReportType().getNavBarColor();
	        			
			// The action bar takes the report type's nav bar color, given as hex without "#" in
			// the same way as the background.
			activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + navBar)));
									
		    if (activity.getString(R.string.background_image).equals("true")) {					
				activity.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_img);
		    }
	        else
	        	activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#" + background));
			
			// The "root" detail has no display title of its own, so it shows "New" when the
			// working report type has no report yet and "Edit" when it does.
			String title = detail.getDetailType().getName();
			
			if (title.equals("root")) {	
				
				if (appOrderApplication.getWorkingReportType().getReport() == null)
					title = "New";
				else
					title = "Edit";					
			}
				
				activity.getSupportActionBar().setTitle(title);
				
				Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(activity, R.drawable.ic_chevron_right_black_24dp));
				
				// "#77" puts an alpha of 0x77 (about 47% opaque) in front of the background color.
				// For example "336699" gives "#77336699", a translucent chevron tint.
				DrawableCompat.setTint(drawable, Color.parseColor(String.format("#77%s",appOrderApplication.getReportType().getBackgroundColor())));
				
				activity.getSupportActionBar().setLogo(drawable);
	        	activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        	
	        	// The detail customizes last, after the colors, title and logo are set.
	        	detail.customizeView(activity);
	    }        
	
	    /**
	     * Points the working report type's current detail back at this screen's detail, so it is
	     * correct again when this screen returns to the front.
	     */
	    public void setAsCurrent() {
	        
	        ((AppOrderApplication)activity.getApplication()).getWorkingReportType().setCurrent(detail);
	    }
	    
		public void onResume() {																				     
		        
		        // The fields are clear so we populate them with the current detail type
				    		            
		        getDetail().getValue(activity);
		        
		        // Runs after getValue, so the detail becomes current only once its values are in
		        // the view.
		        setAsCurrent();		                                
		        
				// Finish the activity if we are quitting
				
				if (((AppOrderApplication)activity.getApplication()).isQuitting()) activity.finish();
				
				// Registration still happens when the screen is finishing for a quit. It pairs
				// with unregisterReceiver in onPause; unregistering a receiver that is not
				// registered throws IllegalArgumentException.
				activity.registerReceiver(mUploadCompleteReceiver, mUploadCompleteIntent);
				
				Log.d(TAG, "resuming: " + detail.toString());			                   	    	
				Log.d(TAG, "reportType: " + ((AppOrderApplication)activity.getApplication()).getWorkingReportType());			
				
				// The detail's own resume hook runs after its values have been loaded and it has
				// been made current.
				detail.resume(activity);
		}
		
		public void onPause() {
			
			// Save the current values to the detail
			// Set the data captured from the edit text fields and list views
			
			getDetail().setValue(activity);
			
			// Matches the registerReceiver call in onResume.
			activity.unregisterReceiver(mUploadCompleteReceiver);  
			
			Log.d(TAG, "pausing:" + detail.toString());								
		}
		
	    /**
	     * If customizeMenu returns true, the detail's menu is used as is and none of the standard
	     * wizard or delete items are added.
	     */
	    public boolean onCreateOptionsMenu(Menu menu) {

	    	boolean rc = detail.customizeMenu(activity, menu);
	    	
	    	if (rc) return true;
	    	
	    	AppOrderApplication appOrderApplication   = (AppOrderApplication) activity.getApplication();        
	    	
	        // Inflate the menu
	    	
	        MenuInflater inflater = activity.getMenuInflater();
	                  
	        // The wizard menu with its Next button is added only while creating a new report, that
	        // is, when the working report type has no report yet.
	        if (detail.isWizard() && appOrderApplication.getWorkingReportType().getReport() == null) {
	        	
	        	// Start with a next button
	        	
	            inflater.inflate(R.menu.wizard, menu);	            
	            
	        	// Change the button to done
	        	
	            if (detail.getDetailType().getEndWizard()) {	            	
		            // On the last wizard step the Next item is relabelled "Done". It keeps its id,
		            // so selecting it still reaches the R.id.next branch, which then calls
		            // appOrderApplication.proceed.
		            MenuItem mi = menu.findItem(R.id.next);	            
		            mi.setTitle("Done");	            	
	            }
	        }        

	        
	        if (detail.getParent() != null)
	        	Log.i(TAG,"onCreateOptionsMenu parent:" + detail.getParent().getClass().toString());
	        else
	        	Log.i(TAG, "onCreateOptionsMenu NO PARENT:" + detail.getClass().toString());
	        	
	        // The delete item is offered only to children of a Multiple; deleteMultiple depends on
	        // the parent having a details list.
	        if (detail.getParent() instanceof Multiple) 
	        	inflater.inflate(R.menu.delete_multiple, menu);
	        
	        return true;
	    }
	    
	    private void showAbout() {
	    	
	    	Intent intent = new Intent(activity, About.class);
	    	activity.startActivity(intent);	    	
	    }
		/**
		 * Removes this detail from its parent's list and closes the screen. It is reachable only
		 * through the delete_multiple menu item, which is shown only when the parent is a
		 * Multiple.
		 */
		private void deleteMultiple() {
		
            // If this is a child of Multiple remove it and return            
    		detail.getParent().getDetails().remove(detail);
			
			activity.finish();        						        				
		}	    
    
	    /**
	     * Saves the view values into the detail, stops when the root reports an input format
	     * warning, and uploads only if the detail accepts proceeding.
	     */
	    private void submit() {
	    
	    	// Set the data captured from the edit text fields and list views
	    	
	    	detail.setValue(activity);
	    	// A warning counts only if it is non-null, non-empty and not the literal text "null"
	    	// in any case. For example, "" and "NULL" let the submit go on, while "Bad date" shows
	    	// the toast and returns.
	    	if (detail.getRoot().getInputFormatWarning() != null && detail.getRoot().getInputFormatWarning().length() > 0 &&
	    		!detail.getRoot().getInputFormatWarning().equalsIgnoreCase("null")) {
	    		
	    		Log.d(TAG, "Root Input Format Warning: "+detail.getRoot().getInputFormatWarning());
	    		Toast toast = Toast.makeText(activity, 
			    		"Check Input Fields",
	        			Toast.LENGTH_LONG);
			    		toast.show();
			    	return;
	    	} 
	    	
	    	if (detail.proceed(activity)) {
	        	
	    		AppOrderApplication appOrderApplication   = (AppOrderApplication) activity.getApplication();                		
	    							
				// The working report type's close flag is cleared before the upload starts.
				appOrderApplication.getWorkingReportType().setClose(false);
				UploadReport uploadReport = new UploadReport(activity, appOrderApplication);
	            
	            uploadedReportId = uploadReport.getReportId();				            
	            Log.d(TAG, "submit: uploadReport.getReportId(): "  + uploadReport.getReportId());
	            Log.d(TAG, "submit: uploadedReportId: "  + uploadedReportId);
				
				// The third argument is true only when the working report type has no getReturnTo
				// target. The boolean result then becomes the waiting flag on the core returned by
				// the host holder, so a false result leaves that receiver ignoring broadcasts.
				boolean rc = appOrderApplication.upload(activity, 
						uploadReport, 
						appOrderApplication.getWorkingReportType().getReturnTo() != null ? false : true);	        
				
				((DetailActivityCoreHolder) activity).getCore().setWaitingOnUpload(rc);				                        				
	        }	
	    }

	    /**
	     * The detail handles the item first. Items not handled here return false so the host
	     * activity can fall back to its own handling.
	     */
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	
	    	AppOrderApplication appOrderApplication   = (AppOrderApplication) activity.getApplication();        
	    	
	        int itemId = item.getItemId();	                        
	        
	        // Delegate to the detail first
	        
	        boolean rc = detail.onOptionsItemSelected(activity, item);
	    			
	    	if (rc) return true;
	    	
	        if (itemId == R.id.reset) {	        	
	            appOrderApplication.reset(activity);
	            return true;
	        }
	        else if (itemId == R.id.quit) {	        
	            appOrderApplication.quit(activity);
	            return true;
	        }	        
	        else if (itemId == R.id.deleteMultiple) {
	        	deleteMultiple();	        	
	        	return true;
	        }
	        else if (itemId == R.id.submit) {
	        	submit();	        	
	        	return true;
	        }	        
	        else if (itemId == R.id.next) {
	            	            	
	        	// On the last wizard step the application's proceed takes over, without the
	        	// setValue and proceed check done for earlier steps.
	        	if (detail.getDetailType().getEndWizard()) {
	            		            		
	        		appOrderApplication.proceed(activity);            		
	        	}
	        	else {
	        		
					// Set the data captured from the edit text fields
		
		        	detail.setValue(activity);
							        																										
					// The wizard advances only when the detail accepts the values just saved;
					// otherwise the screen stays put.
					if (detail.proceed(activity)) {
						
				    	// Go to the next detail
		            
				    	detail.next(activity);																                															
					}
	        	}
	        	
	        	return true;
	        }	       
	        else if (itemId == android.R.id.home) {
	        	
	        	// The action bar's home/up arrow behaves the same as the back button.
	        	activity.onBackPressed();
	        	return true;
	        }
	        
	    	return false;
	    }

	    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			
	    	// Only an EDIT_DETAILS child that returned RESULT_FIRST_USER cascades: the keyboard is
	    	// hidden and this activity also finishes with RESULT_FIRST_USER, which unwinds the whole
	    	// chain of detail screens.
	    	if (requestCode != EDIT_DETAILS || resultCode != Activity.RESULT_FIRST_USER) return;
	    	    		    	
				// The keyboard is hidden only when the layout contains an editedText view;
				// findViewById returns null when it does not.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        
		        View view = activity.findViewById(R.id.editedText);
		        
		        if (view != null)
		        	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		        		    		        
		        activity.setResult(Activity.RESULT_FIRST_USER);
		        activity.finish();
			}

		/**
		 * The parameter named activity shadows the field, so the TextView is built with the
		 * caller's activity. A description that is null, blank or the literal text "null" adds
		 * nothing; any other description is parsed as HTML and appended as a black, padded
		 * TextView at the end of the layout.
		 */
		public void addDescription(Activity activity, ViewGroup layout)
	    {
	    	 String description = getDetail().getDetailType().getDescription();
	    	 
	    	 
	    	 if (description == null || description.trim().equals("") || description.equals("null")) return;
	    	 
        	 TextView tv = new TextView(activity);
        	 
        	 Log.i(TAG,description);
        	 Spanned spanned = Html.fromHtml(description);
      	     tv.setText(spanned);
      	     tv.setPadding(10, 10, 10, 10);
      	     tv.setTextColor(Color.BLACK);
      	     layout.addView(tv);
	    }

	    /**
	     * Called from submit with the upload's return value; only a true value lets the receiver
	     * react to the next completion broadcast.
	     */
	    public void setWaitingOnUpload(boolean waitingOnUpload) {
	    	
	    	this.waitingOnUpload = waitingOnUpload;
	    }
}
