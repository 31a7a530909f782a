/*
 * Shows the working report type's reports as pins on a Google map, with a list that can take the
 * map's place. The map arrives asynchronously: onResume requests it, onMapReady stores it, and
 * configureMap wires the marker, info-window and camera listeners before either searching or
 * drawing pins through update. update rebuilds the pins from the application's report list.
 * makeReportGroups clusters reports at nearly the same spot, and addPins2 puts one marker per
 * group into markerMapGroup, which the click listeners use to open a single report or list a
 * group. Menu items fetch further pages on a background thread that appends to the application's
 * list and broadcasts the change. selectedReports, reportList and mapMode are shared by the
 * listeners, the list adapter and the result handling.
 */
package com.selriria.library.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Inflector;
import com.selriria.library.xml.ReportParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportMap extends ReportListCore implements
		AlertCancelAccept.AlertCancelAcceptListener, AlertOk.AlertOkListener, OnMapReadyCallback {
	private static final String TAG = ReportMap.class.toString();
	/**
	 * Request code for the cancel/accept dialog; onAcceptAlertCancelAccept matches it to retry the
	 * last page download.
	 */
	private static final int DIALOG_NO_CONNECTIVITY = 7;
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	/**
	 * Set by the menu actions that load data. While true, update leaves the camera where the user
	 * put it instead of fitting the pins, and it resets the flag afterwards.
	 */
	private boolean refresh = false;
	/**
	 * Reread from user settings on each onResume; when true, tapping a report opens it for editing
	 * instead of viewing.
	 */
	private boolean straightToEdit = false;
	/**
	 * Names what the list/map menu item switches to next: "List" while the map is visible, "Map"
	 * while the list is visible; onBackPressed reads it too.
	 */
	private String mapMode = "List";

	Menu menu;

	/**
	 * Bundle keys under which onSaveInstanceState stores the camera, read back by
	 * restoreInstanceState.
	 */
	private static final String CAMERA_TARGET = "CAMERA_TARGET";
	private static final String CAMERA_ZOOM = "CAMERA_ZOOM";

	private SupportMapFragment mMapFragment;
	
	private GoogleMap mMap;
	/**
	 * Kept from onCreate until the first update after the map exists, which restores the camera
	 * from it and then clears it, so later updates fit the pins instead.
	 */
	Bundle savedInstanceState = null;
	/**
	 * Number of marker groups drawn by the last addPins2; onPreparePanel shows the list menu item
	 * only when it exceeds one.
	 */
	private int qtyReports = 0;

	/**
	 * Accepting this dialog lands in onAcceptAlertCancelAccept, which retries getMoreTask with the
	 * amount last requested.
	 */
	protected void showNoConnectivityDialog() {
		this.showingDialog = true;
		DialogUtility.showAlertCancelAccept(this, "No Connectivity", "Unable to communicate with the internet.", "Retry", DIALOG_NO_CONNECTIVITY);
	}
	private boolean showingDialog = false;

	@Override
	protected void alreadyDownloadingDialog() {
		// Opened with DIALOG_DOWNLOADING, so onOkAlertOk only hides it rather than finishing the
		// activity.
		DialogUtility.showAlertOk(this, "Downloading Reports...",
				"Download in progress.  Work orders will display once downloading is complete.  ", DIALOG_DOWNLOADING, true);
	}
	
	/**
	 * When non-null, addPins2 applies this move at the first drawn pin instead of fitting the
	 * bounds, then clears it.
	 */
	CameraUpdate cameraUpdate = null;

	/**
	 * Map type setting seen at creation; onResume compares it with the current setting and
	 * reapplies the Google map type only when it changed.
	 */
	Integer mapType;
	
	/**
	 * Returns before setContentView when the application reports it was killed. The map itself is
	 * not requested here but in onResume, through setUpMapIfNeeded.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)     {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
		if(app.wasKilled(this)) return;
    	mapType = app.getSettings().getMapType();
        setContentView(R.layout.report_map);
        Log.d(TAG, "Not initializing map in onCreate...");
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.report_map);
        fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());
        app.setReturnHere(ReportMap.class);
        // The sliding menu is attached only when the map view is the user's home screen.
        if(isHomeScreen(app)) slidingMenu = new SlidingMenu(this);
    	onCreateCommon(savedInstanceState);
    	ListView lv = (ListView) findViewById(R.id.report_list);
    	lv.setAdapter(adapter);
    	// A row's position indexes whichever list the adapter shows: the tapped pin's group when
    	// selectedReports is set, otherwise every loaded report.
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			if (selectedReports != null) {
    				selectedReport = selectedReports.get(position);
    			} else {
    				selectedReport = reportList.getReports().get(position);
    			}
    			if(straightToEdit) {
    				editReport(selectedReport);
    				Log.d(TAG, "Going straightToEdit, and notifying data set changed");
    				adapter.notifyDataSetChanged();
    			} else {
    				viewReport(selectedReport);
    			}
    		}
    	});

    	// Stored, not applied: the camera can only be restored once the map exists, so update does
    	// it on its first run.
    	this.savedInstanceState = savedInstanceState;
    	
    }
	
	/**
	 * viewReport and editReport both use SELECT_REPORT as the request code, so onActivityResult
	 * handles either the same way; the flags travel as the strings "true" and "false".
	 */
	private void viewReport(Report report) {
		Intent intent = new Intent(this, ViewReport.class);
		intent.putExtra("reportId", report.getId());
		intent.putExtra("reportTypeId", report.getReportType());
		intent.putExtra("SELECT_REPORT", "false");
		intent.putExtra("EDIT_REPORT", "false");
		startActivityForResult(intent, SELECT_REPORT);
	}
	
	private void editReport(Report report) {
		Intent intent = new Intent(this, ViewReport.class);
		intent.putExtra("reportTypeId", report.getReportType());
		intent.putExtra("reportId", report.getId());
		intent.putExtra("EDIT_REPORT", "true");
		startActivityForResult(intent, SELECT_REPORT);
	}
	
	
	
    /**
     * Reads the pair written by onSaveInstanceState as latitude then longitude, and needs mMap to
     * be set already, which holds when called from update.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
    	double[] target = savedInstanceState.getDoubleArray(CAMERA_TARGET);
    	float zoom = savedInstanceState.getFloat(CAMERA_ZOOM);
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(target[0], target[1]), zoom);
		mMap.moveCamera(cu);
		
	}
    
    /**
     * A map pin touch action of 1 means open for editing; any other value means view.
     */
    protected boolean goStraightToEdit(AppOrderApplication app) {
    	return (app.getSettings(app.getStartupData().getUser()).getMapPinTouchAction().intValue() == 1);
    }


	/**
	 * The target falls back in layers: 0,0 first, then the startup location if both coordinates
	 * are known, then the live camera target once the map exists. The zoom is 16 unless the map
	 * gives its own. With no map yet and a startup location of 40.1, -75.2, the bundle holds
	 * [40.1, -75.2] and zoom 16.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	// Save map status
    	float zoom;
    	AppOrderApplication app = (AppOrderApplication) getApplication();
    	double[] target = {0.0, 0.0};
    	if( (app.getStartupData().getLongitude()!=null) && (app.getStartupData().getLatitude()!=null) ) {
    		target[0] = app.getStartupData().getLatitude().doubleValue();
    		target[1] = app.getStartupData().getLongitude().doubleValue();
    	}
    	if(mMap!=null){
        	target[0] = mMap.getCameraPosition().target.latitude;
    		target[1] = mMap.getCameraPosition().target.longitude;
    		zoom = mMap.getCameraPosition().zoom;
    	} else {
        	zoom = 16;
    	}
    	outState.putDoubleArray(CAMERA_TARGET, target);
    	outState.putFloat(CAMERA_ZOOM, zoom);
		super.onSaveInstanceState(outState);
    }
    
    

    @Override
    protected boolean isHomeScreen(AppOrderApplication app) {
    	// True when the user's home screen setting is the map view; onCreate then attaches the
    	// sliding menu.
    	return (app.getSettings().getHomeScreen().intValue() == UserSettings.HOME_SCREEN_MAP_VIEW);
    }
    
	/* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.field_officer_map, menu);
		this.menu = menu;
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
        	AppOrderApplication app = (AppOrderApplication) getApplication();
        	// Only one download runs at a time; this application-wide flag is checked here and
        	// again inside getMoreTask.
        	if(app.getIsDownloadingReports()){
        		Toast.makeText(this, "Already downloading reports...", Toast.LENGTH_LONG).show();
            	return true;
        	}
        	// Keeps update from refitting the camera when the new results are drawn.
        	refresh = true;
        	// The refresh search centres on the current camera target rather than the device
        	// location; before the map is ready it keeps the location it had.
        	if(mMap != null) app.setManualLocation(mMap.getCameraPosition().target);
        	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        	search();
			return true;
        } else if (id == R.id.more) {
        	refresh = true;
        	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			getMoreTask(10);
        	return true;
        } else if (id == R.id.more100) {
        	refresh = true;
        	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			getMoreTask(100);
        	return true;
        } else if (id == R.id.more1000) {
        	new AlertDialog.Builder(this).setTitle("Next 1000").setMessage("This could take several minutes, continue?").setPositiveButton(
					"Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
				            refresh = true;
				        	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
				    		getMoreTask(1000);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
        	
	        return true;
        } else if (id == R.id.pins) {
			// update() first asks for location permission if it is missing; pinsPlus instead also
			// adds the device location, when known, to the bounds the camera fits.
			update();
        	return true;
        } else if (id == R.id.pinsPlus) {
			update(true);
			return true;
		} else if (id == R.id.report_list) {
			// mapMode names what the item shows next: "List" while the map is up
			if (mapMode.equals("List")) {
				selectedReports = null; // the menu lists every loaded report, not a pin's group
				showList();
			} else {
				showMap();
			}
			return true;
		} else if (id == R.id.settings) {
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
			return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onBackPressed() {
		// "List" means the map is showing, so Back leaves the activity; with the list showing,
		// Back returns to the map instead.
		if(mapMode.equals("List")) {
			finish();
		} else {
			showMap();
		}
	}
    
    /**
     * Remembered so the no-connectivity retry can request the same page size.
     */
    private int getMoreAmt;
    
    /**
     * Runs on a new thread because the server call blocks, so UI changes go through runOnUiThread.
     * It claims the application-wide downloading flag and pages from the count already held, using
     * the stored search text. It then appends the new reports to the application's list and
     * broadcasts the package name followed by INTENT_REPORT_LIST_UPDATED. Each return below clears
     * the flag again. With 25 of 60 held and qty 10, it asks for up to 10 reports starting at
     * offset 25.
     */
    private void getMoreTask(int qty){
    	Log.i(TAG, "Calling getMoreTask");
		this.getMoreAmt = qty;
    	new Thread(){
    		public void run() {
    			AppOrderApplication app = (AppOrderApplication) getApplication();

    			if(app.getIsDownloadingReports()){
    				Log.i(TAG, "already downloading");
    				runOnUiThread(new Runnable(){
    					public void run() {
    						Toast.makeText(ReportMap.this, "Already downloading reports...", Toast.LENGTH_LONG).show();
    					}
    				});
    				return;
    			}
    			Log.d(TAG, "starting getMoreTask; Setting isDownloading true");
    			app.setIsDownloadingReports(true);
    			
			// With nothing loaded there is no total or offset to page from, so only the spinner is
			// hidden.
			if(app.getWorkingReportType(reportTypeId).getReports()==null){
    				Log.i(TAG, "app.getWorkingReportType().getReports() == null");
    				runOnUiThread(new Runnable(){
    					public void run() {
    						findViewById(R.id.spinner).setVisibility(View.GONE);
    					}
    				});
        			Log.d(TAG, "Finished; Setting isDownloadingReports false");
    				app.setIsDownloadingReports(false);
    				return;
    			}
    			Log.d(TAG, "checking getreports");
    			// total is the server's count of matching reports; downloaded is how many the
    			// application already holds, and it doubles as the paging offset.
    			Long total = app.getWorkingReportType(reportTypeId).getReports().getQty();
    			Log.d(TAG, "total: " + total);

    			Long downloaded = Long.valueOf(app.getWorkingReportType(reportTypeId).getReports().getReports().size());
    			
    			Log.d(TAG, "downloaded: " + downloaded);

    			
    			// When everything the server counted is already held, no request is made; for
    			// example, total 60 and downloaded 60.
    			if(downloaded>=total){
    				Log.i(TAG, String.format("%d >= %d", downloaded, total));
        			if(findViewById(R.id.spinner)!=null){
	    				runOnUiThread(new Runnable(){
	    					public void run() {
	    						findViewById(R.id.spinner).setVisibility(View.GONE);
	    					}
	    				});
        			}
	    			
        			Log.d(TAG, "Finished; Setting isDownloadingReports false");
    				app.setIsDownloadingReports(false);
    				return;
    			}
    			String user = app.getStartupData().getUser();
    			Reports moreReports = new ReportParser().getReportsFromServer(ReportMap.this, app, user, ""+app.getReportType().getId(), downloaded, 
				app.getWorkingReportType(reportTypeId).getReports().getSearchText(), parentId, null, null, Integer.valueOf(qty));
    			
    			Log.i(TAG, "moreReports: " + moreReports);
    			if(moreReports == null) {
	    			Log.d(TAG, "Finished; Setting isDownloadingReports false");
    				app.setIsDownloadingReports(false);
	    			return;
    			}
    			
    			List<Report> appReports = app.getWorkingReportType(reportTypeId).getReports().getReports();
    			// reportList is set to only the new page here; update later reassigns it from the
    			// application's full list.
    			reportList = moreReports;
    			// Holds whenever this point is reached, since the equal-or-more case returned
    			// above.
    			if(downloaded < total) {
	    			for(Report report : moreReports.getReports()){
	    				appReports.add(report);			
	    			}
    			}
    			Intent intent = new Intent();
    			intent.setAction(getPackageName() + "INTENT_REPORT_LIST_UPDATED");
    			Log.d(TAG, "Finished; Setting isDownloadingReports false");
    			// The flag is cleared before the broadcast, so a receiver reacting to it can start
    			// another download.
    			app.setIsDownloadingReports(false);
    			sendBroadcast(intent);
    		};
    	}.start();
    	
    }


	@Override
	protected void update(){
		// A missing permission is requested with the OVERRIDE code, whose grant only turns on the
		// my-location layer; drawing goes ahead at once either way.
		if (ContextCompat.checkSelfPermission(this,
		        Manifest.permission.ACCESS_FINE_LOCATION)
		        != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE_OVERRIDE);
		}
		// the pins are drawn without the permission too; only the device's location needs it
		update(false);
	}

	private void changeMyLocationEnabled() {
			update();
	}
	
	/**
	 * Full redraw: clears the map, resets both marker maps, rebuilds groups and pins, optionally
	 * adds the device location, then positions the camera. A pending saved state wins and is
	 * consumed. Otherwise the camera fits the pins only when this is not a refresh and at least
	 * one point went into the bounds.
	 */
	private void update(boolean includeMyLocation){
		Log.i(TAG, "Calling update");
		if(mMap == null) return; // onMapReady draws the pins once the map is there
		mMap.clear();
		// Here a missing permission is requested with the plain UPDATE code, whose grant calls
		// update() again to redraw with the location layer.
		if (ContextCompat.checkSelfPermission(this,
		        Manifest.permission.ACCESS_FINE_LOCATION)
		        == PackageManager.PERMISSION_GRANTED) {
	            mMap.setMyLocationEnabled(true);
	    } else {
	        Log.d(TAG, "We don't have GPS permission, requesting");
	        ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	                PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE);
	    }

		// New maps on each redraw, since mMap.clear() removed the markers that keyed the old ones.
		markerMap = new HashMap<Marker, Report>();
		markerMapGroup = new HashMap<Marker, List<Report>>();
		AppOrderApplication app = (AppOrderApplication) getApplication();
		int cnt = 0;
		LatLngBounds.Builder bld = new LatLngBounds.Builder();
		Log.d(TAG, "About to call getReports");
		// With no reports loaded, cnt stays 0, so the "No records." toast shows and only the
		// device location can give bounds.
		if((app.getWorkingReportType(reportTypeId) == null) || (app.getWorkingReportType(reportTypeId).getReports() == null)){
			//reportGroups are null too
			//we'll just get the location and build it there.
		}else{
			Log.d(TAG, "getReports is not null; assinging to reportlist");
			this.reportList = app.getWorkingReportType().getReports();
			// a day chosen in the calendar: that day's activities
			if (app.getWorkingReportType().getDateSelectionString() != null) this.reportList = new Reports(app.getWorkingReportType().getMapOverlayReports());
			Log.d(TAG, "reportList: " + this.reportList);
			makeReportGroups();
			
			Log.i(TAG, "We have reports");
			if( Boolean.parseBoolean( getApplication().getResources().getString(R.string.report_map_show_multiple_work_orders_in_list)) ){
				cnt = addPins2(app, bld);
			}else{
				cnt = addPins2(app, bld);
			}
			
		}
		if(cnt==0) Toast.makeText(this, "No records.", Toast.LENGTH_SHORT).show();
		// The device location is added when asked for, or when the reports gave no point.
		// getMyLocation is null until the location layer has a fix, and then cnt stays as it was.
		if(includeMyLocation || cnt==0){
			if(mMap.getMyLocation()!=null){
				LatLng ll = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
				bld.include(ll);
				cnt++;
				
			}
		}
		resultsMsg();
    	if( savedInstanceState != null ){
	    	restoreInstanceState(savedInstanceState);
	    	savedInstanceState = null;
    	}else{
    		if(!refresh && cnt>0) {
    			adjustView(bld);
    		}
    	}
		refresh = false;
		findViewById(R.id.spinner).setVisibility(View.GONE);
	}


	/**
	 * newLatLngBounds with padding throws while the map view has not been laid out yet. The
	 * fallback waits for the first camera change, moves then, and removes itself. Setting it takes
	 * the place of any camera listener already set. PADDING is 50 pixels on each side.
	 */
	private void adjustView(final LatLngBounds.Builder bld) {
		final LatLngBounds bounds = bld.build();
		try{
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
		}catch(Exception e){
			// The map has no size yet; move once the first camera change arrives
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
	}

	/**
	 * One marker per report: coordinates of exactly 0 are skipped, unparsable ones are logged, and
	 * each marker is keyed to its report in markerMap.
	 */
	private int addPins(AppOrderApplication app, LatLngBounds.Builder bld) {
		int cnt = 0;
		for(Report report : app.getWorkingReportType(reportTypeId).getReports().getReports()){
			try{
				Double lat = Double.parseDouble(report.getLatitude());
				Double lon = Double.parseDouble(report.getLongitude());
				if(lat==0 || lon==0){
					//skip it.
				}else{
					LatLng ll = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
					Marker marker = mMap.addMarker(new MarkerOptions().position(ll).icon(getIcon(report)).title(report.getCounter()+" "+report.getDetail4()).snippet(report.getAddress()));
					markerMap.put(marker, report);
					bld.include(ll);
					cnt++;
				}
			}catch(Exception e){
				Log.e(TAG, String.format("%s has bad coordinates", report.getCounter()));
			}
		}
		return cnt;
	}
	/**
	 * One marker per group from makeReportGroups, placed at the group's first report and keyed to
	 * the whole group in markerMapGroup. qty counts pins inside the region visible when drawing
	 * began. Only the first eleven pins (cnt 0 through 10) go into the bounds builder, so fitting
	 * frames those. While none has fallen inside the visible region, the camera is refitted after
	 * each pin and follows the growing bounds.
	 */
	private int addPins2(AppOrderApplication app, LatLngBounds.Builder bld) {
		int cnt = 0;
		qtyReports = 0;
		LatLngBounds bounds=null;
		
		com.google.android.gms.maps.Projection proj = mMap.getProjection();
		VisibleRegion vr = proj.getVisibleRegion();
		bounds = vr.latLngBounds;
		
		int qty = 0;
		for(List<Report> reportGroup : reportGroups){
			try{
				Report firstReport = reportGroup.get(0);
				Double lat = Double.parseDouble(firstReport.getLatitude());
				Double lon = Double.parseDouble(firstReport.getLongitude());
				if(lat==0 || lon==0){
					//skip it.
				}else{
					LatLng ll = new LatLng(Double.valueOf(lat), Double.valueOf(lon));

					if(bounds.contains(ll)){
						qty++;
					}

					String counter=firstReport.getCounter();
					
					if(reportGroup.size()>1) {
						counter = app.getReportType(firstReport.getReportType(), this).getReportName();
						String str = Inflector.getInstance().pluralize(counter);
						counter = String.format("%d %s", reportGroup.size(), str);
					}
					if(getApplication().getResources().getString(R.string.app_name).equalsIgnoreCase("phoenixbusstops")) {
						counter = firstReport.getCounter() + " - " + firstReport.getDetail4() + " - " + firstReport.getDetail2(); 
					} else {
						counter = firstReport.getCounter();
					}
					Marker marker = mMap.addMarker(new MarkerOptions().position(ll).icon(getIcon(firstReport)).title(counter).snippet(firstReport.getAddress()));
					markerMapGroup.put(marker, reportGroup);
					if(cnt<=10){
						bld.include(ll);
					}
					cnt++;

					qtyReports++;

					if(cameraUpdate != null) {
						mMap.moveCamera(cameraUpdate);
						cameraUpdate = null;
					} else {
						//if none visible zoom instead
						if((qtyReports >0) && (qty == 0) ){
							adjustView(bld);
						}
					}

					// Once a second pin exists, the menu is rebuilt so that onPreparePanel can
					// reveal the list item.
					if(qtyReports > 1) invalidateOptionsMenu();
				}
			}catch(Exception e){
				Log.e(TAG, String.format("%s has bad coordinates", reportGroup.get(0).getCounter()));
			}
		}
		Log.i(TAG, "addPins2");
		return cnt;
	}

	
	/**
	 * Groups of reports sharing a spot, in list order; rebuilt by makeReportGroups on each update
	 * that has reports.
	 */
	List<List<Report>> reportGroups;
	
	/**
	 * Each report is compared only with the first report of the current group, so a report away
	 * from it starts a new group even if an earlier group sits at the same spot. For A and B close
	 * together, then C elsewhere, then D at A's spot, this gives three groups: [A, B], [C], [D].
	 */
	private void makeReportGroups() {
		Log.i(TAG, "Make Report Groups");
		reportGroups = new ArrayList<List<Report>>();
		Log.i(TAG, " ReportList:" + reportList);
		List<Report> reportGroup = null;
		
		AppOrderApplication app = (AppOrderApplication) getApplication();
		
		// Consecutive reports lying very close to the first of the current group join that group
		for(Report report : reportList.getReports()){
			try{
				Double lat = Double.parseDouble(report.getLatitude());
				Double lon = Double.parseDouble(report.getLongitude());
				// A latitude or longitude of exactly 0 marks the report as unplaced, so it joins
				// no group and gets no pin; unparsable coordinates are logged and skipped.
				if(lat==0 || lon==0){
					//skip it.
				}else{
					if ((reportGroup == null) || !reallyClose(report, reportGroup.get(0))) {
						reportGroup = new ArrayList<Report>();
						reportGroups.add(reportGroup);
					}
					reportGroup.add(report);
				}
			}catch(Exception e){
				Log.e(TAG, String.format("%s has bad coordinates", report.getCounter()));
			}
		}
		Log.i(TAG, "ReportGroup size: " + reportGroups.size());
	}
	/**
	 * Both differences must be under 0.00004 degrees. Latitudes 40.00001 and 40.00004 differ by
	 * 0.00003 and count as close, provided the longitudes do as well.
	 */
	private boolean reallyClose(Report report, Report report2) {
		Double latCloseEnough = 0.00004;
		Double lngCloseEnough = 0.00004;
		if((Math.abs(Double.parseDouble(report.getLatitude())-Double.parseDouble(report2.getLatitude())) < latCloseEnough) 
		&&(Math.abs(Double.parseDouble(report.getLongitude())-Double.parseDouble(report2.getLongitude())) < lngCloseEnough)) {
			return true;
		}else{
			return false;
		}
	}
	private BitmapDescriptor getIcon(Report report) {
		BitmapDescriptor ret;
		// Uses the report's status icon and falls back to the basic green pin when there is none.
		Drawable icon = FieldOfficerCore.getStatusIcon(this, report);
		if(icon==null){
			icon = getResources().getDrawable(R.drawable.ic_map_status_icon_basic_green);
		}
		ret = scaledBitmapDescriptor(this, icon);
		return ret;
	}
	/**
	 * The target height is 32 dp in pixels, rounded: 64 at a density of 2.0. A BitmapDrawable is
	 * used as it is, unscaled. Other drawables are rendered at their intrinsic size and scaled to
	 * that height, keeping the aspect ratio, so 48x24 becomes 128x64.
	 */
	public static BitmapDescriptor scaledBitmapDescriptor(Activity activity, Drawable layers) {
		float dp = 32;
		float scale = activity.getResources().getDisplayMetrics().density;
		int size = (int) (dp * scale + 0.5f);
		Bitmap b;
		if (layers instanceof BitmapDrawable) {
			b = ((BitmapDrawable) layers).getBitmap();
		} else {
			b = Bitmap.createBitmap(layers.getIntrinsicWidth(), layers.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			layers.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			layers.draw(canvas);
			float factor = size / (float) b.getHeight();
			int width = (int) (b.getWidth() * factor + 0.5f);

			b = Bitmap.createScaledBitmap(b, width, size, false);
		}
		return BitmapDescriptorFactory.fromBitmap(b);
	}

	
	/**
	 * Marker to single report, filled only by addPins; the click listeners read markerMapGroup
	 * instead.
	 */
	private HashMap<Marker, Report> markerMap;
	private HashMap<Marker, List<Report>> markerMapGroup;
	/**
	 * The report last opened from a pin or a row; onActivityResult removes it from
	 * selectedReports.
	 */
	private Report selectedReport;
	/**
	 * The group of the last clicked pin. While it is non-null, the adapter and row clicks use it
	 * instead of reportList; choosing the list from the menu clears it.
	 */
	private List<Report> selectedReports;
	/**
	 * The reports update draws from: the application's list, or the overlay for a chosen date.
	 */
	Reports reportList;
	
	private List<Report> updateReports;

	
	/**
	 * Asks only while the map is unset; getMapAsync answers through onMapReady.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			Log.d(TAG, "Map is null, initializing...");
			mMapFragment.getMapAsync(this);
		}
	}
	
	

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
	    // A denied request is asked for again right away, unless the user chose not to be asked
	    // again; an empty result, as from a cancelled request, is not.
	    switch (requestCode) {
	    	// A grant here redraws everything through update(), while the OVERRIDE case below only
	    	// enables the location layer on the existing map.
	    	case PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE: {
				// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	update();
	            } else if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
	        		ActivityCompat.requestPermissions(this,
	        		            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE);
	            }
			} break;
	    	case PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE_OVERRIDE: {
				// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	mMap.setMyLocationEnabled(true);
	            } else if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
	                ActivityCompat.requestPermissions(this,
	                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	                        PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE_OVERRIDE);
	            	
	            }
			} break;
	    }
	}
	

	/**
	 * Runs from onMapReady. The marker click listener is installed only if straightToEdit is set
	 * at this moment; without it, a marker tap shows the info window, whose click is handled
	 * below.
	 */
	private void configureMap() {
		if (mMap != null) {
			Log.d(TAG, "Map is not null, configuring...");
			
			if (ContextCompat.checkSelfPermission(this,
			        Manifest.permission.ACCESS_FINE_LOCATION)
			        == PackageManager.PERMISSION_GRANTED) {
		            mMap.setMyLocationEnabled(true);
		    } else {
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		                PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE_OVERRIDE);
		    }
			
			

			if(straightToEdit){
	
				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
					@Override
					public boolean onMarkerClick(Marker marker) {
						Log.d(TAG, marker.getId());
						selectedReports = markerMapGroup.get(marker);
						Log.d(TAG, "markerMapGroup: " + String.valueOf(markerMapGroup));
						
						Log.d(TAG, "selectedReports: " + String.valueOf(markerMapGroup.get(marker)));
						// Returning false leaves the tap to the map's default handling. A group of
						// one opens directly; a larger group is listed, with selectedReports
						// already set to it.
						if((reportList == null) || (selectedReports.size() == 0)) {
							return false;
						} else if(selectedReports.size() == 1) {
							Report selectedReport = selectedReports.get(0);
							Log.d(TAG, selectedReport.getCounter());
							ReportMap.this.selectedReport = selectedReport;
							if(straightToEdit)
								editReport(selectedReport);
							else
								viewReport(selectedReport);
						} else {
							showList();
						}
						return true;
					}
					
				});
				
		
			}
	
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Routes the same way as the marker listener, but also returns quietly when
					// the marker has no group.
					selectedReports = markerMapGroup.get(marker);
					Log.d(TAG, marker.getId());
					Log.d(TAG, "reportList is " + reportList);
					Log.d(TAG, "selectedReports is " + String.valueOf(selectedReports));
					selectedReports = markerMapGroup.get(marker);
					
					if((reportList == null) || (selectedReports == null) || (selectedReports.size() == 0)) {
							return;
						} else if(selectedReports.size() == 1) {
							Report selectedReport = selectedReports.get(0);
							Log.d(TAG, selectedReport.getCounter());
							ReportMap.this.selectedReport = selectedReport;
							if(straightToEdit) {
								editReport(selectedReport);
								adapter.notifyDataSetChanged();
							} else {
								viewReport(selectedReport);
							}
						} else {
							showList();
						}
				}
			});

			// Once the device location is known, a camera target within 0.000001 degrees of it
			// clears the manual location, so searches use the device position. Any other target
			// becomes the manual location.
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition position) {
					double latdiff = position.target.latitude;
					double londiff = position.target.longitude;
					Location myLoc = mMap.getMyLocation();
					if(myLoc != null) {
						latdiff = Math.abs(latdiff - myLoc.getLatitude());
						londiff = Math.abs(londiff - myLoc.getLongitude());
					}
					AppOrderApplication app = (AppOrderApplication) getApplication();
					if(latdiff <= .000001 && londiff <= .000001) {
						app.setManualLocation(null);
					}
					else {
						app.setManualLocation(position.target);
					}
				}
			});
			
			AppOrderApplication app = (AppOrderApplication) getApplication();
			mMap.setMapType(app.getSettings().getGoogleMapType());
			// An unloaded list triggers a search; otherwise the existing reports are drawn, with
			// the device location included in the bounds.
			if(app.getWorkingReportType(reportTypeId).getReports()==null){
		    	search();
		    } else {
		    	update(true);
		    }
		}
	}
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		MenuItem item = menu.findItem(R.id.report_list);
		if(item!= null) {
			// The list item is visible only when more than one pin was drawn.
			item.setVisible(qtyReports > 1 ? true : false);
		}
		return true;
	}

	
	private static final int DIALOG_DOWNLOADING = 99;
	public static final int SELECT_REPORT = 0;
	private static final int PADDING = 50;
	/**
	 * Shows selectedReports when set, otherwise every report in reportList, otherwise nothing.
	 * getView inflates a fresh row on each call rather than reusing convertView.
	 */
	private BaseAdapter adapter = new BaseAdapter(){
		@Override
		public int getCount() {
			return selectedReports!=null ? selectedReports.size()  : (reportList==null ? 0 : reportList.getReports().size());
		}
		@Override
		public Object getItem(int position) {
			return selectedReports!=null ?  selectedReports.get(position) : (reportList==null ? null : reportList.getReports().get(position));
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "calling getView");
			if(convertView == null) {
				Log.i(TAG, "view null");
			}
			View v = View.inflate(ReportMap.this, R.layout.report_row2, null);
			if(reportList == null && selectedReports == null) {
				Log.i(TAG, "reportList == null");
			} else {
				Report report = (Report) getItem(position);
				if(report == null) return v;
				ImageView iv = (ImageView) v.findViewById(R.id.thumbnail);
				iv.setVisibility(View.GONE);
				// The thumbnail stays hidden unless the report has a main photo, which is fetched
				// off the UI thread at size 90.
				if(report.hasMainPhoto()){
					AppOrderApplication app = (AppOrderApplication) getApplication();
					app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(ReportMap.this, 90), iv);
					iv.setVisibility(View.VISIBLE);
				}
				setText(v, R.id.name, report.getCounter());
				setText(v, R.id.type, report.getType());
				// The address is set only when it differs from the counter; otherwise the field
				// keeps its state from the layout.
				if(report.getAddress()!=null && !report.getCounter().equals(report.getAddress()))
					setText(v, R.id.address, report.getAddress());
				setText(v, R.id.detail1, report.getDetail1());
				setText(v, R.id.detail2, report.getDetail2());
				setText(v, R.id.detail3, report.getDetail3());
				setText(v, R.id.detail4, report.getDetail4());				
			}
			return v;
		}
		// Null text hides the field with INVISIBLE rather than GONE, so it keeps its space and
		// rows line up.
		private void setText(View v, int fieldId, String txt) {
			TextView tv = (TextView) v.findViewById(fieldId);
			if(txt == null)
				tv.setVisibility(View.INVISIBLE);
			else {
				tv.setText(txt);
				tv.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Setting mapMode to "Map" makes the menu item and Back return to the map.
	 */
	private void showList() {
		findViewById(R.id.report_map).setVisibility(View.GONE);
		findViewById(R.id.report_map_msg).setVisibility(View.GONE);
		findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
		
		adapter.notifyDataSetChanged();
		mapMode = "Map";
	}
	private void showMap() {
		findViewById(R.id.report_map).setVisibility(View.VISIBLE);
		findViewById(R.id.report_map_msg).setVisibility(View.VISIBLE);
		findViewById(R.id.list_layout).setVisibility(View.GONE);
		mapMode = "List";
	}
	@Override
	public void onResume() {
		super.onResume();
		AppOrderApplication app = (AppOrderApplication) getApplication();
		
		// Reread on each resume, though the marker click listener was installed or left out
		// according to its value when configureMap ran.
		straightToEdit = goStraightToEdit(app);

		setUpMapIfNeeded();
    	if(!app.getSettings().getMapType().equals(mapType)){
    		mapType = app.getSettings().getMapType();
    		mMap.setMapType(app.getSettings().getGoogleMapType());
    	}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.d(TAG, "Map ready, setting it up...");
		mMap = googleMap;
		configureMap();
		
	}
	
    /**
     * The two request codes decide the follow-up in onRequestPermissionsResult: UPDATE redraws on
     * a grant, while OVERRIDE only enables the location layer.
     */
    private final static int PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE = 2;
    private final static int PERMISSION_RESULT_ACCESS_FINE_LOCATION_UPDATE_OVERRIDE = 1;
    

	@Override
	public void onAcceptAlertCancelAccept(int which) {
		this.showingDialog = false;
		// Retries the page download with the amount last requested.
		if (which == DIALOG_NO_CONNECTIVITY) {
    		findViewById(R.id.more).setVisibility(View.GONE);
                getMoreTask(getMoreAmt);
    	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "Activity Result");
		Log.i(TAG, "Request Code: " + requestCode);
		Log.i(TAG, "Result Code: " + resultCode);
		// After a report has been edited or viewed successfully, it is dropped from the selected
		// group. Once the group is empty, the pins are rebuilt and the map is shown again. A report
		// opened from the whole list, where no group is selected, leaves the list as it is.
		if (resultCode == Activity.RESULT_OK && selectedReports != null) {
			// The size check guards the removal, and notifying the adapter then drops the row from
			// the group's list.
			if(selectedReports.size() > 0) {
				selectedReports.remove(selectedReport);
			}
			Log.d(TAG, "notifying data set changed");
			adapter.notifyDataSetChanged();
			Log.i(TAG, "Activity Result ok");
			View v = findViewById(R.id.report_list);
			Log.d(TAG, "Invalidating List View");
			v.invalidate();
			// An emptied group means every report from the tapped pin has been handled, so pins
			// are redrawn (asking for location permission if missing) and the map comes back.
			if(selectedReports.size() == 0) {
				update();
				showMap();
			}
		}
	}

	@Override
	public void onCancelAlertCancelAccept(int which) {
	}
	@Override
	public void onOkAlertOk(int which) {
		this.showingDialog = false;
		// Any dialog other than the downloading notice closes the activity on OK.
		if (which != DIALOG_DOWNLOADING) {
			finish();
		} else {
			DialogUtility.hideAlertOk(this);
		}
	}
}
