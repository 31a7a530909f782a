/*
 * Lets the user fix a location detail on a map. The camera starts at the detail's stored
 * coordinates, the startup defaults or the device's last fix. Each update reverse-geocodes the
 * camera target on one background thread and shows the resulting address. When the detail type
 * refers to another report type, the same thread also downloads nearby records, groups those
 * within about 4 m, and shows them as markers and in a list; picking one opens ViewReport, and a
 * returned "selected" result downloads that record and finishes. For report type 1585, the update
 * action instead queries a location service whose JSON reply sets the address, permission details
 * and a submit warning.
 */
package com.selriria.library.activity.detail;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.selriria.library.activity.ReportMap;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.EditLocation;
import com.selriria.library.fragment.dialog.EditLocation.EditLocationDialogListener;
import com.selriria.library.utility.ActivityResult;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Inflector;
import com.selriria.library.xml.ReportParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class SetLocation extends DetailActivity
implements EditLocation.EditLocationDialogListener, AlertCancelAccept.AlertCancelAcceptListener, LocationListener, OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

	/**
	 * Bundle keys written by onSaveInstanceState only when the map exists, and read back once by
	 * restoreInstanceState.
	 */
	private static final String CAMERA_TARGET = "CAMERA_TARGET";
	private static final String CAMERA_ZOOM = "CAMERA_ZOOM";

	protected GoogleMap mMap;

	/**
	 * Non-null while an update thread runs, so update() starts at most one at a time; the thread
	 * resets it to null right after its address lookup.
	 */
	private Thread addressUpdater = null;

	private LocationManager locationManager;

	private static final String TAG = SetLocation.class.toString();

	private static final int PERMISSION_RESULT_REQUEST_FINE_LOCATION = 1;

	/**
	 * Number of marker groups placed by the last showCopyFromRecords; the list menu item is shown
	 * only when it is above 1.
	 */
	private int qtyCopyFromRecords = 0;
	/**
	 * Results are queued here by onActivityResult and handled in onResume, after super.onResume,
	 * then cleared.
	 */
	List<ActivityResult> activityResults = new ArrayList<>();

	/**
	 * Pixel padding kept around the record bounds when adjustView fits the camera to them.
	 */
	private static final int PADDING = 20;

	/**
	 * Non-null means the activity was recreated: onMapReady and onResume then call update at once,
	 * and downloadCopyFromRecords consumes it to restore the saved camera before setting it to
	 * null.
	 */
	Bundle savedInstanceState = null;

	// request code from lists or maps showing possible records to use
	public static final int SELECT_REPORT = 0;
	/**
	 * Built by makeReportGroups; each inner list is a run of consecutive downloaded reports lying
	 * close to that run's first report, and becomes one marker.
	 */
	List<List<Report>> reportGroups;
	Reports reports;
	/**
	 * Camera position restored from saved state; showCopyFromRecords applies it once in place of
	 * its own framing and then clears it.
	 */
	CameraUpdate cameraUpdate = null;

	/**
	 * Recreated by each showCopyFromRecords; the info-window click looks markers up here, so a
	 * marker not placed by that method maps to null.
	 */
	private HashMap<Marker, List<Report>> markerMap;

    /**
     * Report last opened in ViewReport; onActivityResultPostResume downloads this one when the
     * result says "selected".
     */
    private Report selectedReport;
    /**
     * When non-null, the list adapter and the row click handler use this marker group instead of
     * the full download.
     */
    private List<Report> selectedReports;

    /**
     * Marker of the latest looked-up address; the previous one moves to lastSelectedLocation and
     * stays on the map.
     */
    private Marker selectedLocation;
    private Marker lastSelectedLocation;

	String addressString;
	Address address;
	/**
	 * Current target position. onCreate, onMapReady, restoreInstanceState and update all overwrite
	 * it, and the update thread and the web-service request both read it.
	 */
	LatLng latLng;

	Integer mapType;

	/**
	 * Parsed reply of the location web service: built in doInBackground and read in onPostExecute,
	 * mostly through its fields.
	 */
	public class PhoenixLocationResponse {
        private boolean permission;
        private boolean statusPresent;
        private String statusMessage;

		private String permissionGiverName = "Hal 3000";
		private String permissionGiverPhone = "";
		private String permissionGiverDate = "";

		private String returnedAddress;

        /**
         * Logs every argument, then stores them; partyApproval becomes the permission flag.
         */
        public PhoenixLocationResponse(
									boolean partyApproval,
									String returnedAddress,
									String statusMessage,
									String permissionGiverName,
									String permissionGiverPhone,
									String permissionGiverDate,
									boolean statusPresent)

				throws JSONException, NullPointerException {

            super();

			Log.d(TAG, "instantiating LocationResponse with values: ");

			Log.d(TAG, "partyApproval: "+ partyApproval);
			Log.d(TAG, "returnedAddress: "+ returnedAddress);
            Log.d(TAG, "statusMessage: "+ statusMessage);
            Log.d(TAG, "statusPresent: "+ statusPresent);

			Log.d(TAG, "PhoenixLocationResponse: name: "+ permissionGiverName );
			Log.d(TAG, "PhoenixLocationResponse: phone: "+ permissionGiverPhone );
			Log.d(TAG, "PhoenixLocationResponse: date: "+ permissionGiverDate );

            this.permission = partyApproval;
            this.returnedAddress = returnedAddress;
            this.statusMessage = statusMessage;
            this.statusPresent = statusPresent;

			this.permissionGiverName 	= permissionGiverName;
			this.permissionGiverPhone 	= permissionGiverPhone;
			this.permissionGiverDate 	= permissionGiverDate;
        }

        /**
         * Prints as the returned address.
         */
        public String toString(){
            return this.returnedAddress;
        }

		public String getReturnedAddress() {
			return returnedAddress;
		}

		public void setReturnedAddress(String returnedAddress) {
			this.returnedAddress = returnedAddress;
		}

		public boolean getPermission() {
			return permission;
		}

		public void setPermission(boolean permission) {
			this.permission = permission;
		}

		public boolean getStatusPresent(){ return statusPresent; }

		public void setStatusPresent(boolean statusPresent) {
			this.statusPresent = statusPresent;
		}

		public String getStatusMessage() {
			return statusMessage;
		}

		public void setStatusMessage(String statusMessage) {
			this.statusMessage = statusMessage;
		}

	}

	/**
	 * Not cleared before a new request, so if parsing fails it may still hold an earlier reply;
	 * onPostExecute therefore also checks the returned text for "Exception".
	 */
	PhoenixLocationResponse locationResponse;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is passed to the DetailActivity constructor path, which also provides the
		// core used below for the edited detail.
		super.onCreate(savedInstanceState, R.layout.set_location);

		AppOrderApplication application = ((AppOrderApplication) this.getApplication());
		// The edited detail is treated as a Location; its string value is the address text and its
		// address object carries the coordinates.
		Location detail = ((Location)core.getDetail());

		// location specific data

		if (detail!=null) {
            addressString = detail.getValue();
        }

		// addressString can only be non-null here when detail was non-null, because it starts null
		// and is set only in the branch above.
		if (addressString!=null) {

			address = Address.factory(addressString);

			Log.d(TAG,"onCreate: addressString: "+addressString);
			Log.d(TAG,"onCreate: address: "+address.getStreetName());

			// The coordinates are stored as strings; a non-numeric value throws
			// NumberFormatException here and stops onCreate.
			Double latitude = Double.parseDouble(detail.getAddress().getLatitude());
			Double longitude = Double.parseDouble(detail.getAddress().getLongitude());

			LatLng workOrderlatlon = new LatLng(latitude,longitude);
			Log.d(TAG,"onCreate: workOrderlatlon: "+workOrderlatlon);
			Log.d(TAG,"onCreate: latlon: "+latLng);
			latLng = workOrderlatlon;
		}

		// A coordinate of exactly 0 counts as missing. For example, (0, 12.5) is replaced by the
		// startup coordinates when both of those are present.
		if ((latLng==null || latLng.longitude==0 || latLng.latitude==0) && application.getStartupData().getLatitude()!=null && application.getStartupData().getLongitude()!=null) {
			latLng = new LatLng(application.getStartupData().getLatitude(), application.getStartupData().getLongitude());
		}

		// On this early return the map, listeners and the saved-state field are never set up.
		if (application.wasKilled(this)) return;
		else {
            mapType = ((AppOrderApplication) getApplication()).getSettings().getMapType();
            Log.d(TAG, "onCreate, mapType = " + mapType);

            // The map arrives asynchronously in onMapReady, which does the camera placement and
            // marker setup.
            setUpMapIfNeeded();

            findViewById(R.id.address).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editAddr();
                }
            });

            ListView list = ((ListView) findViewById(R.id.list));
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i follows the same rule as the adapter's getItem: the chosen marker
                    // group when one is set, otherwise the full download.
                    if (selectedReports!=null) {
                        selectedReport = selectedReports.get(i);
                    }
                    else {
                        selectedReport = reports.getReports().get(i);
                    }
                    viewReport(selectedReport);
                }
            });
        }

		// save the instance state for restoring later if need be
		this.savedInstanceState = savedInstanceState;
	}

	/**
	 * Reads the keys written by onSaveInstanceState; they are only present if the map was ready
	 * when the state was saved, else nothing is restored.
	 */
	private void restoreInstanceState(Bundle savedInstanceState){

		double[] camPos = savedInstanceState.getDoubleArray(CAMERA_TARGET);
		if (camPos == null) return;
		float zoom = savedInstanceState.getFloat(CAMERA_ZOOM);

		// latLng takes the saved camera target, and the queued cameraUpdate is applied by
		// showCopyFromRecords once the records are drawn.
		latLng = new LatLng(camPos[0], camPos[1]);
		cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
		Log.d(TAG, "latLon: " + latLng.latitude + "; " + latLng.longitude);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Before onMapReady nothing is saved, so a recreation then falls back to the detail's
		// coordinates.
		if (mMap != null) {
			outState.putDoubleArray(CAMERA_TARGET, new double[]{
					mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude
			});
			outState.putFloat(CAMERA_ZOOM, mMap.getCameraPosition().zoom);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * The layout must contain a SupportMapFragment with id map; the callback is onMapReady.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			SupportMapFragment mapFragment =
					(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.d(TAG,"onMapReady");

		// From here on, mMap is non-null for update, menu actions and the listeners.
		mMap = googleMap;

		googleMap.getUiSettings().setZoomControlsEnabled(true);

		// An address is set only in the onCreate branch that also sets latLng, so the position is
		// non-null here; the tag keeps the position on the marker.
		if (address!=null) {
			mMap.addMarker(new MarkerOptions()
					.position(latLng)
					.title(latLng.latitude + ", " + latLng.longitude)
					.snippet(String.format("%s %s", address.getStreetNumber(), address.getStreetName()))).setTag(latLng);
		}

        // Now that the map has loaded, let's get our location!
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The permission reply arrives in onRequestPermissionsResult.
            mMap.setMyLocationEnabled(true);
        } else {
            //request permission to obtain users location
            ActivityCompat.requestPermissions( this, new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  }, PERMISSION_RESULT_REQUEST_FINE_LOCATION );
        }

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// getBestProvider returns null when no provider is enabled; without a provider or the
		// permission there is no last fix.
		String provider = locationManager.getBestProvider(criteria, true);
		android.location.Location location = (provider == null || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? null : locationManager.getLastKnownLocation(provider);

		// A non-blank stored address overrides any startup default chosen in onCreate.
		Location loc = ((Location)core.getDetail());
		if (!loc.getAddress().blank()) {
            Double lat = Double.parseDouble(loc.getAddress().getLatitude());
            Double lon = Double.parseDouble(loc.getAddress().getLongitude());

			Log.d(TAG, "onMapReady: have address: " +  lat + ";"+ lon);
            latLng = new LatLng(lat, lon);
        }

		// This local shadows the field, so a camera position queued by restoreInstanceState is
		// left for showCopyFromRecords.
		CameraUpdate cameraUpdate;
        // Priority of camera targets: a known latLng at zoom 19, then the last device fix at 17,
        // then the current camera target re-zoomed to 17.
        if (latLng!=null) {
			Log.d(TAG, "onMapReady: latLng not null: "+ latLng);
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 19);
			mMap.animateCamera(cameraUpdate);
		} else {
			if (location!=null) {
				Log.d(TAG, "onMapReady: mLocation not null: "+ location);
				animateToLocation(location);
				Log.d(TAG, "onMapReady mLocation: "+ location.getLatitude()+","+location.getLongitude());

			}
			else {
				cameraUpdate = CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, 17);
				Log.d(TAG, "onMapReady: all else failed: "+ cameraUpdate);
				mMap.animateCamera(cameraUpdate);
			}
		}

        setUpMap();

		// After a recreation the address and records are refreshed without waiting for a camera
		// move.
		if (savedInstanceState!=null) update();
	}

    /**
     * Map type comes from settings, and camera-idle events go to onCameraIdle. Marker info-window
     * taps either open a single record or show a group in the list.
     */
    protected void setUpMap() {


		AppOrderApplication application = (AppOrderApplication) getApplication();

		mMap.setMapType(application.getSettings().getGoogleMapType());
		mMap.setOnCameraIdleListener(this);
        mMap.setMyLocationEnabled(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setAllGesturesEnabled(true);

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Log.d(TAG, marker.getId());

				// Nothing is opened before records have been drawn at least once.
				if (markerMap == null) return;

				selectedReports = markerMap.get(marker);

				// Trace: a marker outside markerMap gives null, so the list shows all reports. A
				// one-report group opens directly and clears the group so the list later shows
				// everything. A larger group is shown in the list. An empty group does nothing.
				if (reports!=null && (selectedReports==null || selectedReports.size()!=0)) {

					if (selectedReports!=null && selectedReports.size()==1) {
						Report report = selectedReports.get(0);
						Log.d(TAG, report.getCounter());
						selectedReport = report;
						selectedReports = null;
						viewReport(report);
					} else {
						showList();
					}
				}
			}
		});

    }

    /**
     * Requires both startup coordinates to be non-null, since they are unboxed into the LatLng.
     */
    private void setDefaultLatLng(){
        AppOrderApplication application = ((AppOrderApplication) this.getApplication());
        latLng = new LatLng(application.getStartupData().getLatitude(),
                application.getStartupData().getLongitude());
    }

	/**
	 * The flag is a string resource. Only "true", in any case, gives true; any other text gives
	 * false. When true, camera idle triggers update, and update skips its toast and the automatic
	 * fit to the records.
	 */
	public Boolean doesUpdateMapOnCameraIdle(){

		String booleanValue = getString(R.string.update_map_on_camera_idle);

		Log.d(TAG,"doesUpdateMapOnCameraIdle: String value: "+booleanValue);
		Log.d(TAG,"doesUpdateMapOnCameraIdle: Boolean value "+ Boolean.parseBoolean(getString(R.string.update_map_on_camera_idle)));
		return Boolean.parseBoolean(getString(R.string.update_map_on_camera_idle));
	}

	/**
	 * The reply comes back under SELECT_REPORT and is handled in onActivityResultPostResume, which
	 * acts on selectedReport, so callers set that field first.
	 */
	private void viewReport(Report report) {

		Intent intent = new Intent(this, ViewReport.class);
		intent.putExtra("reportId", report.getId());
		intent.putExtra("reportTypeId", report.getReportType());
		intent.putExtra("SELECT_REPORT","true");

		startActivityForResult(intent, SELECT_REPORT);
	}

    @Override
    protected void onResume() {

	   		// The permission is asked again on resume only while it is denied and the system says
	   		// a rationale should be shown.
	   		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
			   ActivityCompat.requestPermissions( this, new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  }, PERMISSION_RESULT_REQUEST_FINE_LOCATION );		   }

        super.onResume();

		AppOrderApplication application = (AppOrderApplication) getApplication();

		// Queued results, such as a record picked in ViewReport, are processed here on each
		// resume.
		onActivityResultPostResume();

        Log.d(TAG, "onResume, mapType = " + mapType);

		LocationManager locationService2 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        int gpsEnabled = 0;
        // Location updates are registered only when the GPS provider is on and fine location is
        // granted.
        if (locationService2.isProviderEnabled(LocationManager.GPS_PROVIDER) && (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)) {

			gpsEnabled = 1;
		}

		if (locationService2.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			}

		}

		if (gpsEnabled!=0) {

			Log.d(TAG, "value: " + core.getDetail().getValue());
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Although the gate is GPS, updates come from the network provider, at most every 400
			// ms and 1000 m apart, and are delivered to onLocationChanged.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);
		}
		else {
			// Shown on every resume without GPS; accepting opens the system location settings
			// through onAcceptAlertCancelAccept.
			DialogUtility.showAlertCancelAccept(this, "Improve location accuracy", "Turn on GPS and mobile network location", "Settings", 1);
		}

		// After a recreation the address and nearby records are refreshed without waiting for a
		// camera move; before the map is ready onMapReady does it.
		if (savedInstanceState!=null && mMap!=null) update();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// onResume registers for location updates again.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/**
	 * Set in onCreateOptionsMenu. showList, showMap, the back key and the home action dereference
	 * it, so they depend on the menu already existing.
	 */
	Menu menu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.set_location, menu);
		core.onCreateOptionsMenu(menu);

		this.menu = menu;

		return true;

	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {

		MenuItem item = menu.findItem(R.id.list);
		// invalidateOptionsMenu in showCopyFromRecords re-runs this check after records are drawn.
		if (item!=null) item.setVisible(qtyCopyFromRecords > 1);


		return true;

	}

	/**
	 * The list item's title records which view is showing: "Map" while the list is up, "List"
	 * while the map is up. Back and home read this title.
	 */
	private void showList() {
		findViewById(R.id.map_layout).setVisibility(View.GONE);
		findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		menu.findItem(R.id.list).setTitle("Map");
	}

	private void showMap() {
		findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.list_layout).setVisibility(View.GONE);
		menu.findItem(R.id.list).setTitle("List");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.update) {
			AppOrderApplication application = (AppOrderApplication) getApplication();
			// For this report type the camera target is not re-read; the markers and the request
			// use the latLng last set by update, onCreate or onMapReady.
			if (application.getWorkingReportType().getReportType(this).getId() == 1585){


				// Clearing removes the record markers, but markerMap still holds them until the
				// next showCopyFromRecords.
				mMap.clear();

				selectedLocation =
					mMap.addMarker(new MarkerOptions().position(latLng)
							.title(latLng.latitude + ", " + latLng.longitude)
                            .snippet("Selected Location"));

				mMap.addMarker(new MarkerOptions().position(latLng)
						.title(latLng.latitude + ", " + latLng.longitude)
						 ).setTag(latLng);
				// Only synchronous failures land here; errors inside the task come back through
				// onPostExecute.
				try {
					getPhoenixLocationData();
				} catch(Exception e){
					AlertDialog.Builder alert = new AlertDialog.Builder(this.core.getActivity());
					alert.setCancelable(true);
					alert.setMessage("Unable to reach Location Service.  Error received: " + e.getMessage());
					alert.create().show();
				}
			} else {
                update();
			}
			return true;
		}
		else if (itemId == R.id.editAddr) { editAddr(); return true; }
		else if (itemId == R.id.list) {
			// "List" means the map is showing; clearing the group makes the list show every
			// downloaded report.
			if (item.getTitle().equals("List")) {
                selectedReports = null;     // come back from an "actual" list
				showList();
			}
			else {
				showMap();
			}
			return true;
		}
		else if (itemId == R.id.settings) { startActivity(new Intent(this, Settings.class)); return true; }
		else if (itemId == android.R.id.home) {
			// Home leaves the activity from the map view and returns to the map from the list.
			if (menu.findItem(R.id.list).getTitle().equals("List")) finish();
			else showMap();
			return true;
		}
		else return core.onOptionsItemSelected(item);

	}

	@Override
	public void onBackPressed() {

		if (menu.findItem(R.id.list).getTitle().equals("List")) finish();
		else showMap();

	}

	/** Following 2 declarations are for editing the address **/
	ProgressDialog progressDialog;
	ArrayAdapter<CharSequence> stateAdapter;


	/**
	 * The dialog reports back through the EditLocationDialogListener methods below, such as
	 * setLocation and setAddress.
	 */
	private void editAddr() {

		DialogUtility.showEditLocationDialog(this,stateAdapter,core);

	}

	private void update() {

		Log.d(TAG,"calling update()");

		// A second call while a lookup runs is ignored.
		if (addressUpdater != null) return;
		// Read on the UI thread before the worker starts. When a recreation is pending,
		// downloadCopyFromRecords replaces it with the saved target before the address lookup
		// reads it.
		latLng = mMap.getCameraPosition().target;


		findViewById(R.id.spinner).setVisibility(View.VISIBLE);

		// The toast appears only in manual mode, where the update action rather than camera idle
		// triggers updates.
		if (!doesUpdateMapOnCameraIdle()) {

			Toast toast = Toast.makeText(this, String.format("Updating.. \r\n\r\n%s", getResources().getString(R.string.location_instructions)), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}


		addressUpdater = new Thread() {
			public void run() {

				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// Nearby records are wanted only when the detail type refers to another report
				// type.
				boolean hasCopyFrom = ( core.getDetail().getDetailType().getRefersTo()!=null);

				// The non-short-circuit & still evaluates both sides. The record download blocks
				// this thread, so the address lookup follows it.
				if (hasCopyFrom & (cm.getActiveNetworkInfo()!=null) && cm.getActiveNetworkInfo().isConnected()) downloadCopyFromRecords();

				final String newAddress = ((Location)core.getDetail()).getAddressFromWebService(SetLocation.this, latLng.latitude, latLng.longitude);
				// Cleared before the UI runnables run, so a new update may start while the spinner
				// is still visible.
				addressUpdater = null;

				runOnUiThread (new Runnable() {
					public void run () {

						// A null result or "unknown,," opens the edit dialog for manual entry
						// instead.
						if (newAddress == null || newAddress.trim().equals("unknown,,")) editAddr();
                        else {

                            TextView addressTV = (TextView)findViewById(R.id.address);
                            Log.d(TAG, "run: newAddress: " +newAddress);
                            // Only the text before the first comma is shown; for "A,B,C" the label
                            // reads "A", and the full text goes in the marker snippet.
                            addressTV.setText(newAddress.split(",")[0]);

                            if (selectedLocation!=null) lastSelectedLocation = selectedLocation;
                            selectedLocation = mMap.addMarker(new MarkerOptions().position(latLng).title(latLng.latitude + ", " + latLng.longitude).snippet(newAddress));
                        }
					}
				});
				runOnUiThread (new Runnable() {
					public void run () {
						findViewById(R.id.spinner).setVisibility(View.GONE);
					}
				});
			}
		};
		addressUpdater.start();
	}

	@Override
	public void setLocation(LatLng newLatlng) {
        Log.d(TAG, "setLocation: location: "+ newLatlng);

        CameraUpdate cameraUpdate;
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(newLatlng, 20);
        mMap.animateCamera(cameraUpdate);

		locationManager.removeUpdates(this);
	}

	@Override
	public void setAddress(String address) {

		TextView addressTV = (TextView)findViewById(R.id.address);
		addressTV.setText(address);

	}

    @Override
    public void setHasPermission(boolean hasPermission){

        Log.d(TAG, "setHasPermissionDetailType: "+ core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getDetailType().getName());
        Log.d(TAG, "setHasPermissionDetailType: "+ core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getDetailType().getValue());
        Log.d(TAG, "setHasPermissionDetailType: "+ core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getValue());

        core.getDetail().getRoot().findDetailTypeByName("Permission Granted").setValue(hasPermission);

        Log.d(TAG, "setHasPermissionDetailType: "+ core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getValue());


    }


	@Override
	public void setPermissionGiverDetails(String permissionGiverName,
												 String permissionGiverPhone,
												 String permissionGiverDate) {


		core.getDetail().getRoot().findDetailTypeByName("Permission Giver Name").setValue(permissionGiverName);
		core.getDetail().getRoot().findDetailTypeByName("Permission Giver Phone Number").setValue(permissionGiverPhone);
		core.getDetail().getRoot().findDetailTypeByName("Permission Given Date").setValue(permissionGiverDate);

	}

	/**
	 * Sends the shown address text and latLng, with an empty cross street, to the task. Must run
	 * on the UI thread, where AsyncTask.execute is called.
	 */
	public void getPhoenixLocationData(){

		TextView address = (TextView) findViewById(R.id.address);
		new getPhoenixLocationData().execute(new String[]{address.getText().toString(), String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), ""});
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		Log.d(TAG,"Location Changed");
		if(latLng == null ) animateToLocation(location);
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}
	/**
	 * The local latLng shadows the field, leaving the field untouched.
	 */
	private void animateToLocation (android.location.Location location){
		Log.d(TAG,"Animating to Location");
		CameraUpdate cameraUpdate;
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17);
		mMap.animateCamera(cameraUpdate);

	}

	private void showMyLocation(){}

	@Override
	public void onCancelAlertCancelAccept(int id) {}

	/**
	 * Every accepted alert opens the location source settings, whatever its id.
	 */
	@Override
	public void onAcceptAlertCancelAccept(int id) {
		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	//
	// COPY FROM RECORDS
	//
	private class CopyFromAdapterPrivate extends BaseAdapter {

		private CopyFromAdapterPrivate() {

		}

		/**
		 * The count follows the same group-or-full rule as getItem and the row click handler, so
		 * row positions match.
		 */
		public int getCount() {
            if (selectedReports!=null) {
                return selectedReports.size();
            }
			else return (reports==null) ? 0 : reports.getReports().size(); }
		public Object getItem(int position) {
            if (selectedReports!=null) {
                return selectedReports.get(position);
            }
            else return (reports==null) ? null : reports.getReports().get(position);
		}
		/**
		 * The position doubles as the id; the rows have no stable ids.
		 */
		public long getItemId(int position) { return position; }

		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused, so each field below is reset or overwritten.
			if (convertView == null) {
				convertView = View.inflate(SetLocation.this, R.layout.report_row2, null);
			}

			if (reports==null && selectedReports==null) return convertView;

			Report report = (Report)getItem(position);

			if (report==null) return convertView;

			ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			// The thumbnail is hidden first so a recycled row does not keep a previous image; the
			// drawable manager then loads a 90-size image into it.
			thumbnail.setVisibility(View.GONE);

			if (report.hasMainPhoto()) {

				String mainImagePath = report.getMainPhotoUrl(SetLocation.this, 90);

				((AppOrderApplication) getApplication()).getDrawableManager().fetchDrawableOnThread(mainImagePath,thumbnail);
				thumbnail.setVisibility(View.VISIBLE);
			}

			setText(convertView,R.id.name,report.getCounter());
			setText(convertView,R.id.type,report.getType());

			// The address line is filled only when it differs from the counter text.
			if (report.getAddress()!=null && !report.getCounter().equals(report.getAddress())) {
				setText(convertView,R.id.address,report.getAddress());
			}

			setText(convertView,R.id.detail1, report.getDetail1());
			setText(convertView,R.id.detail2,report.getDetail2());
			setText(convertView,R.id.detail3,report.getDetail3());
			setText(convertView,R.id.detail4,report.getDetail4());

			return convertView;
		}
		/**
		 * A null text hides the view but keeps its space, because INVISIBLE is used rather than
		 * GONE.
		 */
		private void setText(View view, int resource, String text) {

			TextView tv = (TextView)view.findViewById(resource);

			if (text==null) tv.setVisibility(View.INVISIBLE);
			else {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Single adapter attached to the list in onCreate; notifyDataSetChanged refreshes it after
	 * each download or view switch.
	 */
	private CopyFromAdapterPrivate adapter = new CopyFromAdapterPrivate();

	/**
	 * Runs on the update thread; only the UI runnable touches reports and the map.
	 */
	private void downloadCopyFromRecords() {

		Log.i(TAG,"new copyFrom download");

		// The saved camera is restored once, on the first download after a recreation.
		if (savedInstanceState!=null) {
			Log.d(TAG,"Restoring savedInstanceState...");
			restoreInstanceState(savedInstanceState);
			savedInstanceState = null;
		}

		String reportType = core.getDetail().getDetailType().getRefersTo();
		// Downloaded off the UI thread, but handed to the list on it; reports is null when the
		// server cannot be reached, which the UI runnable below reports as no connectivity.
		final Reports downloaded = new ReportParser().getRecordsFromServer(this, reportType, latLng);

		// reports, reportGroups and the markers change only on the UI thread, so the adapter never
		// sees a half-built list.
		runOnUiThread(new Runnable() {
			public void run() {
				reports = downloaded;
				makeReportGroups();
				adapter.notifyDataSetChanged();
				if (reports == null) Toast.makeText(SetLocation.this, "No connectivity", Toast.LENGTH_SHORT).show();
				else showCopyFromRecords();
			}
		});
	}

	/**
	 * Each report is compared only with the first member of the current run. For A, B near A, C
	 * far, and D near A, the groups are [A,B], [C], [D]. Zero or unparsable coordinates are
	 * skipped, the latter with a log entry.
	 */
	private void makeReportGroups() {

		reportGroups = new ArrayList<List<Report>>();

		if (reports == null) return;

		List<Report> reportGroup = null;

		for (Report report : reports.getReports()) {

			try {

				Double lat = Double.parseDouble(report.getLatitude());
				Double lng = Double.parseDouble(report.getLongitude());

				// A coordinate of exactly 0 marks a report without a position.
				if (lat==0 || lng==0) continue;

				if (reportGroup==null || !reallyClose(report, reportGroup.get(0))) {

					reportGroup = new ArrayList<Report>();
					reportGroup.add(report);
					reportGroups.add(reportGroup);

				}
				else {

					reportGroup.add(report);

				}

			}
			catch (Exception e) {

				// non-parsable geocoordinates.
				Log.e(TAG, String.format("%s has bad coordinates", report.getCounter()));
			}
		}
	}

	private boolean reallyClose(Report r, Report s) {

		Double lat1, lon1, lat2, lon2;
		// 0.00004 degrees of latitude is about 4.4 m; east-west distances are smaller away from
		// the equator.
		Double treshold = 0.00004;		// around 4m

		lat1 = Double.parseDouble(r.getLatitude());
		lon1 = Double.parseDouble(r.getLongitude());
		lat2 = Double.parseDouble(s.getLatitude());
		lon2 = Double.parseDouble(s.getLongitude());

		Double latdiff = Math.abs(lat1-lat2);
		Double londiff = Math.abs(lon1-lon2);

		// Both differences must be strictly below the threshold, so the test area is a square box,
		// not a circle.
		return latdiff<treshold && londiff <treshold;
	}

	private void showCopyFromRecords() {

		// Clearing also removes the address markers placed by update.
		mMap.clear();

		markerMap = new HashMap<Marker, List<Report>>();

		qtyCopyFromRecords = 0;

		// The visible region is taken before any camera move; qtyInView counts groups already on
		// screen.
		LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		int qtyInView = 0;

		for (List<Report> reportGroup : reportGroups) {

			Report report = reportGroup.get(0);

			Double lat = Double.parseDouble(report.getLatitude());
			Double lng = Double.parseDouble(report.getLongitude());
			LatLng loc = new LatLng(lat, lng);

			if (bounds.contains(loc)) qtyInView++;

			BitmapDescriptor color = ReportMap.scaledBitmapDescriptor(this,getResources().getDrawable(R.drawable.grn_pushpin));
            String title = report.getAddress();
            // A group of 3 is titled "3 " followed by the pluralized name of its report type; a
            // single record is titled with its address.
            if (reportGroup.size()>1){

                String unformatted = ((AppOrderApplication)getApplication()).getReportType(report.getReportType(),this).getReportName();
                String pluralized = Inflector.getInstance().pluralize(unformatted);
                title = String.format("%d %s",reportGroup.size(),pluralized);
            }

			Marker marker = mMap.addMarker(new MarkerOptions().position(loc).icon(color).title(title));

			markerMap.put(marker, reportGroup);

			builder.include(loc);
			qtyCopyFromRecords++;

		}

		// A restored camera always wins. Otherwise, in manual mode with records but none on
		// screen, the camera is fitted around all of them.
		if (cameraUpdate!=null) {
            mMap.moveCamera(cameraUpdate);
            cameraUpdate = null;
        }
        else if ((qtyCopyFromRecords>0) && (qtyInView==0) && !doesUpdateMapOnCameraIdle()) adjustView(builder);

        if (qtyCopyFromRecords > 1) invalidateOptionsMenu();
	}

	/**
	 * newLatLngBounds throws if the map has not been laid out yet. The fallback then applies the
	 * same bounds on the next camera change, once, and removes its listener.
	 */
	private void adjustView(LatLngBounds.Builder builder) {

        final LatLngBounds bounds = builder.build();
        try {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
        }
		catch (Exception e) {
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }
	}

    /**
     * Shows a cancellable wait alert and fetches the full record on a new thread.
     */
    public void downloadCopyFromRecord(final String id, final String counter) {

		DialogUtility.showAlertCancel(this, String.format("Getting '%s'...",counter));

		new Thread() {
			public void run() {

				String reportType = core.getDetail().getDetailType().getRefersTo();
				String featureType = core.getDetail().getDetailType().getId().toString();
				Report report = new ReportParser().getCopyFromRecordFromServer(SetLocation.this, reportType, featureType, id);

				// An interrupted thread stops here without touching the UI.
				if (isInterrupted()) return;

				runOnUiThread(new Runnable() {
					public void run() {
						DialogUtility.hideAlertCancel(SetLocation.this);
					}
				});

				if (report!=null) {

					AppOrderApplication application = (AppOrderApplication)getApplication();
					((Location)core.getDetail()).setCopyFrom(selectedReport.getId());
					// The stored copy-from id comes from selectedReport, which is the record the
					// caller passed in. The working report type keeps the downloaded record, and
					// the activity closes.
					application.getWorkingReportType().setCopyFromReport(report);
					finish();
				}
				else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SetLocation.this, "Connectivity issue.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only queued here; handling waits for onActivityResultPostResume in onResume.
		activityResults.add(new ActivityResult(requestCode, resultCode, data));
	}

	/**
	 * The queue is cleared after processing, so each result is handled on one resume only.
	 */
	public void onActivityResultPostResume() {
		for (ActivityResult result : activityResults) {

			// SELECT_REPORT request code (copy-from record selection)
			//---------------------------
			if ((result.resultCode == RESULT_OK) && (result.requestCode == SELECT_REPORT)) {

				Intent data = result.data;
				// An OK result for SELECT_REPORT must carry data with a "code" extra.
				String code = data.getStringExtra("code");

				if (code.equals("selected")) {

					// selectedReport was set when its row or marker opened ViewReport.
					downloadCopyFromRecord(selectedReport.getId(), selectedReport.getCounter());

				}
			}
		}
		activityResults.clear();
	}

    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults)
    {
        if ( requestCode == PERMISSION_RESULT_REQUEST_FINE_LOCATION )
        {
            // A denial asks again at once unless the user chose not to be asked; an empty result,
            // as from a cancelled request, does not.
            if (grantResults.length > 0 &&  grantResults[0] != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                //User has denied the permission.
                //Request again.
                ActivityCompat.requestPermissions(this,
                        new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  },
                        PERMISSION_RESULT_REQUEST_FINE_LOCATION );
            }
        }
    }

	@Override
	public void onCameraIdle() {
		// Automatic refresh only when the resource flag enables it.
		if (doesUpdateMapOnCameraIdle()) update();
	}

	/**
	 * Sends the address and position to the location web service and parses its JSON reply in the
	 * background. onPostExecute then applies the reply on the UI thread.
	 */
	private class getPhoenixLocationData extends AsyncTask<String, Void, String> {

		//Lifecycle methods
		protected void onPreExecute(){
			super.onPreExecute();

			// The dialog cannot be cancelled and is dismissed in onPostExecute.
			progressDialog = new ProgressDialog(SetLocation.this);
			progressDialog.setMessage("Finding address...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Parameters arrive in the order address, latitude, longitude, cross street, as built by
		 * getPhoenixLocationData.
		 */
		protected String doInBackground(String... urls) {

//------------------------------------------------------------------------------------------------------------------------
			Log.d(TAG, "getting custom location");
//------------------------------------------------------------------------------------------------------------------------

			String address 		= urls[0];		// Address
			String latitude 	= urls[1];		// Latitude
			String longitude 	= urls[2];		// Longitude
			String intersection	= urls[3];		// Cross street

            String status 			= "";
            boolean statusPresent 	= false;

			try {
				String baseUrl = getString(R.string.nsd_url);
				// The endpoint is the base string resource with "location" appended.
				String urlString = baseUrl.concat("location");
				URL url = new URL(urlString);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(2500);
				urlConnection.setReadTimeout(10000);
				// Always false here, since the method is GET.
				boolean doOutput = !urlConnection.getRequestMethod().equals("GET");

				urlConnection.setDoOutput(doOutput);
				urlConnection.setUseCaches (false);
				urlConnection.setRequestProperty("APIKey", "YOUR_API_KEY");

				// The values travel as request headers, not as query parameters.
				urlConnection.setRequestProperty("latitude", latitude);
				urlConnection.setRequestProperty("longitude", longitude);
				urlConnection.setRequestProperty("intersection", intersection);

				urlConnection.setRequestProperty("address", address);
				urlConnection.setRequestProperty("postDirection", "N");

				// getResponseCode sends the request. getInputStream then throws for error
				// statuses, and the outer catch handles that.
				int responseCode = urlConnection.getResponseCode();
				Log.d(TAG, "response code: " + responseCode);

				// read response in specified fields:
				InputStream responseStream = urlConnection.getInputStream();

				InputStreamReader streamReader = new InputStreamReader(responseStream);
				JsonReader reader = new JsonReader(streamReader);

				// open the object, proceed to parse
				reader.setLenient(true);
				reader.beginObject();

				boolean permissionGranted = false;

				String returnedAddress 	= "";
				String streetInt 		= "";

				String permissionGiverName = "";
				String permissionGiverPhone = "";
				String permissionGiverDate = "";

				// Walks the top-level keys. Unknown keys, and known keys holding JSON null, fall
				// through to skipValue.
				while (reader.hasNext()) {
					String name = reader.nextName();
					Log.d(TAG, "name: " + name);

					if (name.equals("statusMessage") && reader.peek() != JsonToken.NULL) {
						status = reader.nextString();
						Log.d(TAG, "name: " + name + "value: " + status);
					}
					else if (name.equals("statusPresent") && reader.peek() != JsonToken.NULL) {
						// Accepts either a JSON boolean or a string; only "true", in any case,
						// counts as true.
						if (reader.peek() == JsonToken.BOOLEAN){
							statusPresent = reader.nextBoolean();
						} else {
							String partyPresent = reader.nextString();
							statusPresent = partyPresent.equalsIgnoreCase("true");
						}

						Log.d(TAG, "name: " + name + "value: " + statusPresent);
					}
					else if (name.equals("returnedAddress") && reader.peek() != JsonToken.NULL) {
						returnedAddress = reader.nextString();
						// The detail's street is updated on this background thread as soon as the
						// key is read.
						updateAddressFromLocationData(returnedAddress);
						Log.d(TAG, "name: " + name + "value: " + returnedAddress);
					}

					else if (name.equals("partyApproval") && reader.peek() != JsonToken.NULL) {
						String partyApproval = reader.nextString();

						// yes or na are both good
						if( (partyApproval.equalsIgnoreCase("yes")) || (partyApproval.equalsIgnoreCase("na"))){
							permissionGranted = true;
						}
						else {
							permissionGranted = false;
						}

						Log.d(TAG, "approval field: "+partyApproval);
						Log.d(TAG, "name: " + name + "value: " + permissionGranted);
					}
					else if (name.equals("StreetInt")) {
						streetInt = reader.nextString();
						Log.d(TAG, "value: " + streetInt);
					}
					else if (name.equals("permissionGiverName") && reader.peek() != JsonToken.NULL) {
						permissionGiverName = reader.nextString();
					}
					else if (name.equals("permissionGiverPhone") && reader.peek() != JsonToken.NULL) {
						permissionGiverPhone = reader.nextString();
					}
					else if (name.equals("permissionGiverDate") && reader.peek() != JsonToken.NULL) {
						permissionGiverDate = reader.nextString();
					}
					else{
						reader.skipValue();
					}
				} // end of loop
				reader.endObject();
				reader.close();

				// A construction failure is logged and leaves locationResponse at its previous
				// value.
				try {
					locationResponse = new PhoenixLocationResponse(
							permissionGranted,
							returnedAddress,
							status,
							permissionGiverName,
							permissionGiverPhone,
							permissionGiverDate,
							statusPresent
					);
				}catch (Exception e){
					Log.e(TAG, "doInBackground: Error instantiating locationResponse", e );
				}

			} catch (Exception ex) {
				Log.d(TAG, "ERROR");
				Log.d(TAG, "error " + ex.toString());
				Log.d(TAG, "message " + ex.getMessage());
				Log.d(TAG, "cause: " + ex.getCause());
				// The error text includes the exception class name, for example
				// "java.net.SocketTimeoutException: ...", which onPostExecute detects through
				// contains("Exception").
				return ex.toString();
			}
			Log.d(TAG,"present: "	+ statusPresent);
            // On success, the status message is returned and becomes the toast text when
            // statusPresent is false.
            return status;
		}

		protected void onPostExecute(String response){
			super.onPostExecute(response);
			Log.d(TAG, "response: "+ response);

			progressDialog.dismiss();

			// A denied permission sets a submit warning on detail type 92352; every other case,
			// including no reply, clears it.
			if (locationResponse!=null && !locationResponse.permission) {

				Log.i(TAG, "no permission");

				core.getDetail().getRoot().findDetailTypeById(92352L).setSubmitWarning("Warning, permission required.");

			}
			else {
				core.getDetail().getRoot().findDetailTypeById(92352L).setSubmitWarning("");
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(core.getActivity());

			alert.setCancelable(true);
			alert.setTitle("Attention");

			// Error branch: no parsed reply, or an exception text returned from doInBackground.
			if (locationResponse==null || response.contains("Exception")) {	//error

				alert.setMessage("There was an error getting the location data.  Please try again, and contact support if the issue persists.  ");
				alert.setPositiveButton("Email Support", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The support email body carries the raw response text, followed by a
						// prompt for more details.
						String html = String.format("<p>Error Message:</p><p>%s</p>", response);

						String notes = "<p>Please provide additional information here:</p>";
						html = html.concat(notes);

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("plain/text");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"developer@vendor.example","support@customer.example" });
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "LocationService Error " +new Date().toString());
						sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html, null, null));

						startActivity(Intent.createChooser(sendIntent, "Send email"));
					}
				});
				alert.setNegativeButton("dismiss", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
				alert.show();
			} else {
				// With a status present, the address, permission and giver details go through this
				// activity's listener methods, and the status message is shown in a dialog;
				// otherwise the message only appears as a toast.
				if (locationResponse!=null && locationResponse.statusPresent){
					EditLocationDialogListener listener = (EditLocationDialogListener) core.getActivity();

					listener.setAddress(locationResponse.getReturnedAddress());
					listener.setHasPermission(locationResponse.permission);
					listener.setPermissionGiverDetails(locationResponse.permissionGiverName, locationResponse.permissionGiverPhone, locationResponse.permissionGiverDate);
					alert.setTitle("Attention");
					alert.setMessage(locationResponse.statusMessage);
					alert.setNegativeButton("ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {


						}
					});

					alert.create().show();
				} else{
					Toast.makeText(core.getActivity(),response,Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Called from doInBackground, so it writes the detail's street off the UI thread; a null
	 * address changes nothing.
	 */
	private void updateAddressFromLocationData(String returnedAddress) {

		if (returnedAddress==null) return;

		com.selriria.library.domain.Address address = ((Location) core.getDetail()).getAddress();

		Log.d(TAG,"setting address: "+returnedAddress);
		address.setStreet(returnedAddress);
		Log.d(TAG,"set address: " + address.toString());

	}

}
