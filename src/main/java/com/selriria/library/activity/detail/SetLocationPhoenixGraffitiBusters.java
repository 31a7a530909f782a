package com.selriria.library.activity.detail;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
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
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.fragment.dialog.EditLocation;
import com.selriria.library.utility.ActivityResult;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Inflector;
import com.selriria.library.xml.ReportParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Overrides callbacks declared for it elsewhere: map ready, camera idle, location listener, alert
 * buttons and the edit-location listener methods such as setAddress and setHasPermission.
 */
public class SetLocationPhoenixGraffitiBusters extends SetLocation
{

    /**
     * Class.toString() prefixes "class " to the fully qualified name, so every log line carries
     * that whole string as its tag.
     */
    private static final String TAG = SetLocationPhoenixGraffitiBusters.class.toString();
    /**
     * The same request code is passed to every requestPermissions call and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_RESULT_REQUEST_FINE_LOCATION = 1;
    /**
     * Request code for ViewReport; onActivityResultPostResume acts only on results that carry this
     * code.
     */
    public static final int SELECT_REPORT = 0;
    /**
     * Pixel padding kept between the fitted marker bounds and the map edges in adjustView.
     */
    private static final int PADDING = 20;
    /**
     * Rebuilt by makeReportGroups; each inner list is non-empty, and its first report gives the
     * marker position and is the reference for closeness.
     */
    List<List<Report>> reportGroups;
    /**
     * When non-null, the adapter and the row tap handler use only this group; null means the whole
     * downloaded list.
     */
    private List<Report> selectedReports;
    /**
     * Stays null until a download finishes, and is set back to null by a download that fails.
     */
    Reports reports;
    /**
     * The report last opened in ViewReport; it is what gets copied when that screen returns a
     * selection.
     */
    private Report selectedReport;
    /**
     * Counts markers placed (groups, not reports); the list menu item is shown only when it is
     * above 1.
     */
    private int qtyCopyFromRecords = 0;
    /**
     * Most recent selected-location marker; update() moves the previous one into
     * lastSelectedLocation before adding a new one.
     */
    private Marker selectedLocation;
    private Marker lastSelectedLocation;
    /**
     * Non-null only while the background update thread runs; update() returns early while it is
     * set.
     */
    private Thread addressUpdater = null;
    /**
     * Holds results from onActivityResult until onActivityResultPostResume handles and clears
     * them.
     */
    List<ActivityResult> activityResults = new ArrayList<ActivityResult>();
    /**
     * Kept from onCreate; update() is triggered while it is non-null, and downloadCopyFromRecords
     * uses it once and sets it to null.
     */
    Bundle savedInstanceState = null;
    /**
     * Built by restoreInstanceState and applied once by showCopyFromRecords, which then sets it
     * back to null.
     */
    CameraUpdate cameraUpdate = null;
    /**
     * Assigned in onMapReady and onResume; setLocation uses it to stop the updates registered in
     * onResume.
     */
    private LocationManager locationManager;
    private static final String CAMERA_TARGET = "CAMERA_TARGET";
    private static final String CAMERA_ZOOM = "CAMERA_ZOOM";
    /**
     * Maps each marker placed by showCopyFromRecords to its report group; it is null until the
     * first set of markers is drawn and is replaced on each redraw.
     */
    private HashMap<Marker, List<Report>> markerMap;
    /**
     * Null until onMapReady runs; update(), setUpMap and the camera helpers dereference it.
     */
    protected GoogleMap mMap;
    ArrayAdapter<CharSequence> stateAdapter;
    String addressString;
    Address address;
    /**
     * The shared working point: it starts from the stored or startup coordinates, becomes the
     * camera target in update(), and is the position sent to the location service.
     */
    LatLng latLng;

    /**
     * Value holder for one location-service reply. onPostExecute reads its fields directly,
     * including the three permission-giver fields, which have no getters.
     */
    public class PhoenixLocationResponse {
        private boolean permission;
        private String returnedAddress;
        private String statusMessage;
        private boolean statusPresent;
        /**
         * These initial values are always replaced, because the only constructor assigns every
         * field.
         */
        private String permissionGiverName = "Hal 3000";
        private String permissionGiverPhone = "";
        private String permissionGiverDate = "";

        /**
         * Only logs and copies its arguments; doInBackground still wraps the call in its own try
         * block.
         */
        public PhoenixLocationResponse(boolean permission, String returnedAddress, String statusMessage, String permissionGiverName, String permissionGiverPhone, String permissionGiverDate, boolean statusPresent) throws JSONException, NullPointerException {
            Log.d(TAG,"instantiating LocationResponse with values: ");
            Log.d(TAG,"partyApproval: " + permission);
            Log.d(TAG,"returnedAddress: " + returnedAddress);
            Log.d(TAG,"statusMessage: " + statusMessage);
            Log.d(TAG,"statusPresent: " + statusPresent);
            Log.d(TAG,"PhoenixLocationResponse: name: " + permissionGiverName);
            Log.d(TAG,"PhoenixLocationResponse: phone: " + permissionGiverPhone);
            Log.d(TAG,"PhoenixLocationResponse: date: " + permissionGiverDate);
            this.permission = permission;
            this.returnedAddress = returnedAddress;
            this.statusMessage = statusMessage;
            this.statusPresent = statusPresent;
            this.permissionGiverName = permissionGiverName;
            this.permissionGiverPhone = permissionGiverPhone;
            this.permissionGiverDate = permissionGiverDate;
        }

        /**
         * Lets the reply display as the address the service returned.
         */
        @Override
        public String toString() {
            return returnedAddress;
        }

        public String getReturnedAddress() {
            return returnedAddress;
        }
        public void setReturnedAddress(String address) {
            this.returnedAddress = address;
        }
        public boolean getPermission() {
            return permission;
        }
        public void setPermission(boolean permission) {
            this.permission = permission;
        }
        public boolean getStatusPresent() {
            return statusPresent;
        }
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
    PhoenixLocationResponse locationResponse;
    ProgressDialog progressDialog;
    Menu menu;
    Integer mapType;

    /**
     * Reads the stored location and picks a starting point, then wires the address text and the
     * list. The map comes later through setUpMapIfNeeded and onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.set_location);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // The detail being edited must be a Location, or the cast throws ClassCastException.
        Location location = (Location) core.getDetail();
        addressString = location.getValue();
        // Stored coordinates are used only when the detail already has a value; Double.parseDouble
        // throws on null or non-numeric text, which would end onCreate with an exception.
        if(addressString != null) {
            address = Address.factory(addressString);
            Log.d(TAG, "onCreate: addressString: " + addressString);
            Log.d(TAG, "onCreate: address: " + address.getStreetName());
            Double latitude = Double.parseDouble(location.getAddress().getLatitude());
            Double longitude = Double.parseDouble(location.getAddress().getLongitude());
            LatLng latlon = new LatLng(latitude, longitude);
            Log.d(TAG, "onCreate: workOrderlatlon: " + latlon);
            // This logs latLng before it is assigned, so it shows the earlier value (null on a
            // first create).
            Log.d(TAG, "onCreate: latlon: " + latLng);
            latLng = latlon;
        }
        // A zero latitude or longitude counts as no point. For example, a stored 33.45, 0 is
        // replaced by the startup coordinates, but only when both startup values are present;
        // otherwise latLng keeps what it had.
        if(latLng == null || latLng.longitude == 0 || latLng.latitude== 0 ) {
            if (app.getStartupData().getLatitude() != null && app.getStartupData().getLongitude() != null)
                latLng = new LatLng(app.getStartupData().getLatitude(), app.getStartupData().getLongitude());
        }

        // Was killed while we were resting...
        if (app.wasKilled(this))
            return;


        mapType = app.getSettings().getMapType();
        Log.d(TAG, "onCreate, mapType = " + mapType);

        // Only requests the map; mMap stays null until onMapReady is called back.
        setUpMapIfNeeded();
        // Tapping the address text opens the same edit dialog as the menu item.
        findViewById(R.id.address).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editAddr();
            }
        });

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped position indexes the same list the adapter counts from,
                // selectedReports first and the full list otherwise, so row 2 of a three-report
                // group opens that group's third report.
                if (selectedReports != null)
                    selectedReport = selectedReports.get(position);
                else
                    selectedReport = reports.getReports().get(position);
                viewReport(selectedReport);
            }
        });

        // Saved state is kept rather than applied now, because the map does not exist yet.
        // downloadCopyFromRecords restores it later, and onMapReady (or onResume, once the map
        // exists) uses it to trigger an update.
        this.savedInstanceState = savedInstanceState;
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // This expects the two-element array written by onSaveInstanceState: index 0 is latitude
        // and index 1 is longitude. It is missing, and nothing is restored, when the map was not
        // ready at the save.
        double[] target = savedInstanceState.getDoubleArray(CAMERA_TARGET);
        if (target == null)
            return;
        // getFloat returns 0 when the key is missing; onSaveInstanceState writes both keys
        // together, so a present target comes with its zoom.
        float zoom = savedInstanceState.getFloat(CAMERA_ZOOM);

        latLng = new LatLng(target[0], target[1]);
        // Applied later by showCopyFromRecords, so the restored view replaces the usual
        // marker-fitting step.
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        Log.d(TAG, "latLon: " + latLng.latitude + "; " + latLng.longitude);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The camera is saved only once onMapReady has delivered the map.
        if (mMap != null) {
            // The array holds latitude first and longitude second, the order restoreInstanceState
            // reads.
            double[] target = { mMap.getCameraPosition().target.latitude , mMap.getCameraPosition().target.longitude };
            savedInstanceState.putDoubleArray(CAMERA_TARGET, target);
            savedInstanceState.putFloat(CAMERA_ZOOM, mMap.getCameraPosition().zoom);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The activity passes itself as the callback, so the map arrives in onMapReady below.
     */
    private void setUpMapIfNeeded()
    {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(this);
        }
    }

    /**
     * Runs once the map exists: it adds the stored marker, deals with the location permission,
     * then chooses where the camera goes before setting up listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // address is set only when onCreate found a stored value, so this marker marks the saved
        // location and carries its tag of latLng.
        if(address != null) {
            mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(latLng.latitude + ", " + latLng.longitude)
                    .snippet(String.format("%s %s", address.getStreetNumber(), address.getStreetName())))
                    .setTag(latLng);
        }
        // Without the permission, a request is made and the blue-dot layer stays off; setUpMap
        // checks the permission again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_RESULT_REQUEST_FINE_LOCATION);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // The best enabled provider for a default Criteria; it is null when none is enabled, and
        // then no last-known fix is read.
        String provider = locationManager.getBestProvider(criteria, true);
        @SuppressWarnings("MissingPermission") android.location.Location mLocation = (provider == null || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? null : locationManager.getLastKnownLocation(provider);
        Location location = (Location) core.getDetail();
        // A non-blank stored address overrides latLng, even one taken from startup data in
        // onCreate.
        if(!location.getAddress().blank()) {
            Double latitude = Double.parseDouble(location.getAddress().getLatitude());
            Double longitude = Double.parseDouble(location.getAddress().getLongitude());
            Log.d(TAG, "onMapReady: have address: " + latitude + ";" + longitude);
            latLng = new LatLng(latitude, longitude);
        }
        // Camera choice, in priority order: latLng at zoom 19, then the last known device fix at
        // zoom 17, then the current target at zoom 17.
        if(latLng != null) {
            Log.d(TAG, "onMapReady: latLng not null: " + latLng);
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 19);
            mMap.animateCamera(update);

        } else if(mLocation != null) {
            Log.d(TAG, "onMapReady: mLocation not null: " + mLocation);
            animateToLocation(mLocation);
            Log.d(TAG, "onMapReady mLocation: " + mLocation.getLatitude() + "," + mLocation.getLongitude());

        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, 17);
            Log.d(TAG, "onMapReady: all else failed: " + update);
            mMap.animateCamera(update);
        }

        // Listeners are installed after the first camera move is requested; update() runs here
        // only when the activity is being recreated with saved state.
        setUpMap();
        if(this.savedInstanceState != null)
            update();
    }

    /**
     * Applies the map type from settings and installs the camera-idle and info-window listeners;
     * mMap must already be set.
     */
    @Override
    @SuppressWarnings("MissingPermission")
    protected void setUpMap()
    {
        AppOrderApplication app = (AppOrderApplication) getApplication();

        mMap.setMapType(app.getSettings().getGoogleMapType());
        // Each idle camera reaches onCameraIdle, which calls update() only when the resource flag
        // allows it.
        mMap.setOnCameraIdleListener(this);

        // Called again; the layer is turned on only if the permission has been granted by the
        // time the map is set up.
        mMap.setMyLocationEnabled(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);

        // Tapping a marker's info window opens a single report directly or lists its group. A
        // marker not in markerMap, such as a selected-location marker, gives a null group, so the
        // whole list is shown.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.d(TAG, marker.getId());
                if(markerMap == null)
                    return;
                selectedReports = markerMap.get(marker);
                // Nothing is shown when no records were downloaded or the group is empty.
                if(reports == null || (selectedReports != null && selectedReports.size() == 0))
                    // No reports to display!
                    return;
                // For a single report, selectedReports is cleared so the list falls back to all
                // reports when next shown.
                if(selectedReports != null && selectedReports.size() == 1) {
                    Report report = selectedReports.get(0);
                    Log.d(TAG, report.getCounter());
                    selectedReport = report;
                    selectedReports = null;
                    viewReport(report);
                }
                else
                    showList();
            }
        });
    }

    private void setDefaultLatLng() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        latLng = new LatLng(app.getStartupData().getLatitude(), app.getStartupData().getLongitude());
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; any other resource text
     * gives false, which selects manual updating.
     */
    @Override
    public Boolean doesUpdateMapOnCameraIdle()
    {
        Log.d(TAG, "doesUpdateMapOnCameraIdle: String value: " + getString(R.string.update_map_on_camera_idle));
        Log.d(TAG, "doesUpdateMapOnCameraIdle: Boolean value " + Boolean.parseBoolean(getString(R.string.update_map_on_camera_idle)));
        return Boolean.parseBoolean(getString(R.string.update_map_on_camera_idle));
    }

    /**
     * getCount and getItem choose their source in the same order (selected group, then nothing,
     * then all reports), so positions line up.
     */
    private BaseAdapter adapter = new BaseAdapter()
    {

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            // Recycled rows are reused; a new row is inflated only when there is none to reuse.
            if (row == null)
                row = View.inflate(SetLocationPhoenixGraffitiBusters.this, R.layout.report_row2, null);
            // With nothing downloaded, the row is returned as inflated or recycled, unfilled.
            if (reports == null && selectedReports == null)
                return row;
            Report report = (Report) getItem(position);
            if (report == null)
                return row;

            ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);

            // Hidden first so a recycled row does not keep another report's photo; it is shown
            // again only once a fetch starts for this report.
            thumbnail.setVisibility(View.GONE);
            if (report.hasMainPhoto())
            {
                ((AppOrderApplication) getApplication()).getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(SetLocationPhoenixGraffitiBusters.this, 90), thumbnail);
                thumbnail.setVisibility(View.VISIBLE);
            }

            setText(row, R.id.name, report.getCounter());
            setText(row, R.id.type, report.getType());
            // The address is skipped when it is exactly the counter text, so the same words are
            // not shown twice.
            if (report.getAddress() != null && !report.getCounter().equals(report.getAddress()))
                setText(row, R.id.address, report.getAddress());
            setText(row, R.id.detail1, report.getDetail1());
            setText(row, R.id.detail2, report.getDetail2());
            setText(row, R.id.detail3, report.getDetail3());
            setText(row, R.id.detail4, report.getDetail4());

            return row;
        }

        // A null value makes the view INVISIBLE rather than GONE, so it keeps its space and the
        // row layout does not shift.
        private void setText(View row, int id, String text)
        {
            TextView textView = (TextView) row.findViewById(id);
            if (text == null)
                textView.setVisibility(View.INVISIBLE);
            else
            {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount()
        {
            if (selectedReports != null)
                return selectedReports.size();
            else if(reports == null)
                return 0;
            else
                return reports.getReports().size();
        }


        @Override
        public Object getItem(int index)
        {
            if (selectedReports != null)
                return selectedReports.get(index);
            else if(reports == null)
                return null;
            else
                return reports.getReports().get(index);
        }

        // Row ids are simply positions, so they do not stay with a report when the list source
        // changes.
        @Override
        public long getItemId(int index)
        {
            return index;
        }
    };

    /**
     * The result comes back through onActivityResult with SELECT_REPORT; selectedReport must
     * already be set to this report for the copy step to use it.
     */
    private void viewReport(Report report)
    {
        Intent intent = new Intent(this, ViewReport.class);
        intent.putExtra("reportId", report.getId());
        intent.putExtra("reportTypeId", report.getReportType());
        intent.putExtra("SELECT_REPORT", "true");
        startActivityForResult(intent, SELECT_REPORT);
    }

    /**
     * Re-requests the location permission, handles queued results, starts location updates, and
     * may re-trigger update().
     */
    @Override
    protected void onResume() {
        // Check whether the permission is granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // If the permission is not granted, request it, unless the user chose not to be asked.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_RESULT_REQUEST_FINE_LOCATION);
        }
        // super.onResume runs after any permission request has been started.
        super.onResume();
        AppOrderApplication app = (AppOrderApplication) getApplication();

        // Results queued by onActivityResult are handled here, after resume, and this may start a
        // copy download.
        onActivityResultPostResume();

        Log.d(TAG, "onResume, mapType = " + mapType);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;

        // A provider counts as enabled only when the fine-location permission is also granted.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);;
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);;

        // When GPS is usable, network-provider fixes are requested at most every 400 ms and 1000 m
        // apart, and delivered to onLocationChanged.
        if(isGPSEnabled) {
            Log.d(TAG, "value: " + core.getDetail().getValue());
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);
        } else {
            // Alert type 1 comes back to onAcceptAlertCancelAccept or onCancelAlertCancelAccept.
            DialogUtility.showAlertCancelAccept(this, "Improve location accuracy", "Turn on GPS and mobile network location", "Settings", 1);
        }

        // The saved state stays non-null until downloadCopyFromRecords clears it, so until then
        // every resume starts another update, once onMapReady has delivered the map.
        if(this.savedInstanceState != null && mMap != null)
            update();
    }

    /**
     * The menu is kept because showList, showMap, onBackPressed and the home button read and
     * retitle its list item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.set_location, menu);
        core.onCreateOptionsMenu(menu);
        this.menu = menu;
        return true;
    }

    /**
     * Runs again after invalidateOptionsMenu in showCopyFromRecords, so the item appears once more
     * than one marker is placed.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu)
    {
        MenuItem copyFrom = menu.findItem(R.id.list);
        if(copyFrom != null)
            copyFrom.setVisible(qtyCopyFromRecords > 1);
        return true;
    }

    /**
     * Retitling the item to "Map" marks list mode; the menu and back handlers check this title.
     */
    private void showList()
    {
        findViewById(R.id.map_layout).setVisibility(View.GONE);
        findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
        // The adapter reads selectedReports when asked, so a refresh is needed for a newly chosen
        // group to appear.
        adapter.notifyDataSetChanged();
        menu.findItem(R.id.list).setTitle("Map");
    }

    /**
     * Setting the title back to "List" marks map mode, so back and home will finish the activity.
     */
    private void showMap()
    {
        findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.list_layout).setVisibility(View.GONE);
        menu.findItem(R.id.list).setTitle("List");
    }

    /**
     * Handles update, edit, list/map toggle, settings and home; any other item goes to core.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.update:
                AppOrderApplication app = (AppOrderApplication) getApplication();
                // Only this one report type id goes through the location service; every other type
                // uses the reverse-lookup update().
                if(app.getWorkingReportType().getReportType(this).getId() == 1585L) {
                    // Clearing removes the downloaded record markers as well, leaving only the two
                    // markers added below at latLng.
                    mMap.clear();

                    selectedLocation = (mMap.addMarker(new MarkerOptions().position(latLng).title(latLng.latitude + ", " + latLng.longitude).snippet("Selected Location")));
                    mMap.addMarker(new MarkerOptions().position(latLng).title(latLng.latitude + ", " + latLng.longitude)).setTag(latLng);
                    // This catches only what fails before the task starts, such as reading the
                    // address fields; failures inside the task are shown by its onPostExecute.
                    try {
                        getPhoenixLocationData();
                    } catch (Exception e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(core.getActivity());
                        builder.setCancelable(true);
                        builder.setMessage("Unable to reach Location Service.  Error received: " + e.getMessage());
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } else {
                    update();
                }


                return true;
            case R.id.editAddr:
                editAddr();
                return true;
            case R.id.list:
                // The title says "List" while the map is showing, so choosing it shows all
                // reports, with any group selection dropped.
                if (item.getTitle().equals("List"))
                {
                    selectedReports = null;
                    showList();
                }
                else
                    showMap();
                return true;
            case R.id.settings:
                startActivity(new Intent(this, Settings.class));
                return true;
            case android.R.id.home:
                // From the map, home closes the activity; from the list it returns to the map.
                // onBackPressed does the same.
                if (menu.findItem(R.id.list).getTitle().equals("List"))
                {
                    finish();
                }
                else
                    showMap();
                return true;
        }

        return core.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (menu.findItem(R.id.list).getTitle().equals("List"))
        {
            finish();
        }
        else
            showMap();
    }
    /**
     * Opens the shared edit-location dialog with this screen's state adapter and core.
     */
    private void editAddr()
    {
        DialogUtility.showEditLocationDialog(this, stateAdapter, core);
    }

    /**
     * Starts one background pass that downloads nearby records when possible, looks up the address
     * of the camera target, then updates the address text and markers on the UI thread.
     */
    private void update()
    {
        Log.d(TAG, "calling update()");
        // A pass already running wins; camera-idle events that arrive meanwhile are dropped, not
        // queued.
        if (addressUpdater != null)
            return;

        // Read on the UI thread before the thread starts; the thread uses latLng for both the
        // record download and the address lookup.
        latLng = mMap.getCameraPosition().target;
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);

        // The toast appears only in manual mode, where an update is an explicit user action.
        if (doesUpdateMapOnCameraIdle() == false)
        {
            Toast toast = Toast.makeText(this, String.format("Updating.. \r\n\r\n%s", getResources().getString(R.string.location_instructions)), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        addressUpdater = new Thread()
        {
            public void run()
            {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Records are downloaded only when the detail type refers to a record source and
                // there is active network info.
                boolean hasCopyFromRecords = core.getDetail().getDetailType().getRefersTo() != null &
                        connectivity.getActiveNetworkInfo() != null;

                if (hasCopyFromRecords && connectivity.getActiveNetworkInfo().isConnected())
                    downloadCopyFromRecords();
                Location location = (Location) core.getDetail();
                // This runs after downloadCopyFromRecords, so when saved state was just restored,
                // the restored camera target is the point looked up.
                final String newAddress = location.getAddressFromWebService(SetLocationPhoenixGraffitiBusters.this, latLng.latitude, latLng.longitude);
                // Cleared before the UI work is posted, so a new update may start while this
                // pass's results are still being applied.
                addressUpdater = null;
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // A null result, or the text unknown,, after trimming, counts as no
                        // address and opens the edit dialog so the user can type one.
                        if (newAddress == null || newAddress.trim().equals("unknown,,"))
                        {
                            editAddr();
                        }
                        else
                        {
                            Log.d(TAG, "run: newAddress: " + newAddress);
                            setAddress(newAddress);
                            if(selectedLocation != null) {
                                lastSelectedLocation = selectedLocation;
                            }

                            // Each pass adds a new marker at latLng; earlier markers stay on the
                            // map until showCopyFromRecords or the update menu clears it.
                            selectedLocation = (mMap.addMarker(new MarkerOptions().position(latLng).title(latLng.latitude + ", " + latLng.longitude).snippet(newAddress)));
                        }
                    }
                });

                // Posted after the address runnable, so it runs after it on the main thread and
                // the spinner is hidden last.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        findViewById(R.id.spinner).setVisibility(View.GONE);
                    }
                });
            }
        };
        addressUpdater.start();
    }

    /**
     * Moves to zoom 20 and stops this activity's location updates, so later fixes do not move the
     * camera again.
     */
    @Override
    public void setLocation(LatLng location) {
        Log.d(TAG, "setLocation: location: " + location);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 20);
        mMap.animateCamera(update);
        locationManager.removeUpdates(this);

    }

    /**
     * The text set here is what getPhoenixLocationData reads back as the address to send.
     */
    @Override
    public void setAddress(String address) {
        ((TextView) findViewById(R.id.address)).setText(address);
    }

    /**
     * Writes the flag into the detail found by its display name under the root; the repeated
     * lookups before and after only feed the log.
     */
    @Override
    public void setHasPermission(boolean hasPermission) {
        Log.d(TAG, "setHasPermissionDetailType: " + core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getDetailType().getName());
        Log.d(TAG, "setHasPermissionDetailType: " + core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getDetailType().getValue());
        Log.d(TAG, "setHasPermissionDetailType: " + core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getValue());
        core.getDetail().getRoot().findDetailTypeByName("Permission Granted").setValue(hasPermission);
        Log.d(TAG, "setHasPermissionDetailType: " + core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getValue());
    }

    /**
     * Stores the three permission-giver values in details found by display name; the nested loops
     * only write to the log.
     */
    @Override
    public void setPermissionGiverDetails(String name, String phone, String date) {
        Log.d(TAG, "setPermissionGiverDetails: name: " + name);
        Log.d(TAG, "setPermissionGiverDetails: phone: " + phone);
        Log.d(TAG, "setPermissionGiverDetails: date: " + date);
        core.getDetail().getRoot().findDetailTypeByName("Permission Giver Name").setValue(name);
        core.getDetail().getRoot().findDetailTypeByName("Permission Giver Phone Number").setValue(phone);
        core.getDetail().getRoot().findDetailTypeByName("Permission Given Date").setValue(date);
        for(DetailTypeWrapper dtw : core.getDetail().getRoot().getDetails()) {
            Log.d(TAG, "setPermissionGiverDetails: dtw id: " + dtw.getDetailType().getId());
            Log.d(TAG, "setPermissionGiverDetails: dtw value: " + dtw.getValue());
            for(DetailTypeWrapper dtwc : dtw.getDetails()) {
                Log.d(TAG, "setPermissionGiverDetails: dtwc id: " + dtw.getDetailType().getId());
                Log.d(TAG, "setPermissionGiverDetails: dtwc value: " + dtw.getValue());
            }
        }
        Log.d(TAG, "setPermissionGiverDetails: name: " + core.getDetail().getRoot().findDetailTypeByName("Permission Given Date").getValue());
    }

    /**
     * Sends the displayed address and the current latLng to the location service through the task
     * below; the reply is handled in its onPostExecute.
     */
    @Override
    public void getPhoenixLocationData() {
        String address = ((TextView) findViewById(R.id.address)).getText().toString();
        Log.d(TAG, "getPhoenixLocationData: address: " + address);
        Log.d(TAG, "getPhoenixLocationData: location: " + core.getDetail().getValue());
        Log.d(TAG, "getPhoenixLocationData: location new core: " + getCore().getDetail().getValue());
        ((EditLocation.EditLocationDialogListener) core.getActivity()).setAddress(address);

        String streetInt = "";
        // Replaces the shared address field with the detail's Address object, which the task may
        // change during parsing.
        this.address = ((Location) core.getDetail()).getAddress();
        String city = this.address.getCity();
        // The argument order is fixed: doInBackground reads address, latitude, longitude,
        // intersection and city from indexes 0 to 4. The intersection is always empty here.
        new getPhoenixLocationData().execute(
                address,
                String.valueOf(latLng.latitude),
                String.valueOf(latLng.longitude),
                streetInt,
                city
        );


    }

    /**
     * Device fixes move the camera only while latLng is null; once a stored, startup or camera
     * point exists, fixes are ignored.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {
        Log.d(TAG, "Location Changed");
        if(latLng == null) {
            animateToLocation(location);
        }
    }

    /**
     * Zooms to 17 on the given fix; mMap must already exist.
     */
    private void animateToLocation(android.location.Location location) {
        Log.d(TAG, "Animating to Location");
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17);
        mMap.animateCamera(update);
    }

    /**
     * Required by the location listener; status and provider changes need no handling here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onCancelAlertCancelAccept(int alertType) {
    }

    /**
     * Whatever the alert type, accepting opens the system location-source settings; onResume sends
     * type 1.
     */
    @Override
    public void onAcceptAlertCancelAccept(int alertType) {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void showMyLocation() {


    }

    /**
     * Runs on update()'s worker thread. It first uses any saved camera state, then fetches records
     * around latLng and hands them to the UI thread.
     */
    private void downloadCopyFromRecords()
    {
        Log.i(TAG, "new copyFrom download");
        if (savedInstanceState != null) {
            Log.d(TAG, "Restoring savedInstanceState...");
            restoreInstanceState(savedInstanceState);
            savedInstanceState = null;
        }

        String refersTo = core.getDetail().getDetailType().getRefersTo();
        // latLng may have just been replaced by the restored camera target, so records are fetched
        // around that point. They reach the list on the UI thread.
        final Reports downloaded = new ReportParser().getRecordsFromServer(this, refersTo, latLng);

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Replaced even when the download failed, so a null result clears old records and
                // the list shows no rows unless a group is still selected.
                reports = downloaded;
                makeReportGroups();
                adapter.notifyDataSetChanged();
                if (reports == null)
                {

                    Toast.makeText(SetLocationPhoenixGraffitiBusters.this, "No connectivity", Toast.LENGTH_SHORT).show();

                }
                else
                {
                    // Markers are drawn only for a successful download.
                    showCopyFromRecords();
                }
            }
        });
    }

    /**
     * Collapse into one marker any that are really close together
     */
    private void makeReportGroups() {
        // Reset before the null check, so a failed download leaves no old groups behind.
        reportGroups = new ArrayList<List<Report>>();
        List<Report> reportGroup = null;

        // Nothing was downloaded
        if (reports == null)
            return;

        // Only consecutive reports are merged: each report is compared with the first report of
        // the current group. For three reports A, B and A2, where A2 is close to A but B is not,
        // the result is three groups.
        for (Report report: reports.getReports()) {
            try
            {
                Double latitude = Double.parseDouble(report.getLatitude());
                Double longitude = Double.parseDouble(report.getLongitude());
                // A zero in either coordinate counts as no position, and the report gets no
                // marker.
                if (latitude == 0 || longitude == 0)
                    // No lat/lon present
                    continue;
                if (reportGroup != null && reallyClose(report, reportGroup.get(0)))
                    reportGroup.add(report);
                else {
                    reportGroup = new ArrayList<>();
                    reportGroup.add(report);
                    reportGroups.add(reportGroup);
                }
            } catch(Exception e) {
                // A coordinate that does not parse skips only that report; the grouping goes on
                // with the next one.
                Log.e(TAG, String.format("%s has bad coordinates", report.getCounter()));
            }
        }

    }

    /**
     * Both the latitude and the longitude difference must be strictly under 4e-05 degrees.
     * 33.44800 against 33.44803 differs by 3e-05 and is close; against 33.44805 it differs by
     * 5e-05 and is not.
     */
    private boolean reallyClose(Report a, Report b) {
        Double TOLERANCE = 4e-05;
        Double lat1, lon1, lat2, lon2, latDiff, lonDiff;
        lat1 = Double.parseDouble(a.getLatitude());
        lon1 = Double.parseDouble(a.getLongitude());
        lat2 = Double.parseDouble(b.getLatitude());
        lon2 = Double.parseDouble(b.getLongitude());
        latDiff = Math.abs(lat1 - lat2);
        lonDiff = Math.abs(lon1 - lon2);
        return (latDiff < TOLERANCE && lonDiff < TOLERANCE);
    }

    /**
     * Redraws one marker per group, fills markerMap, and decides whether to move the camera.
     */
    private void showCopyFromRecords()
    {
        mMap.clear();
        markerMap = new HashMap<>();
        qtyCopyFromRecords = 0;
        // The current viewport is captured before markers are added, so visible counts groups
        // already on screen.
        LatLngBounds visibleBounds = mMap.getProjection()
                .getVisibleRegion().latLngBounds;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int visible = 0;
        for (List<Report> reportGroup: reportGroups) {
            Report report = reportGroup.get(0);
            Double latitude = Double.parseDouble(report.getLatitude());
            Double longitude = Double.parseDouble(report.getLongitude());
            LatLng location = new LatLng(latitude, longitude);
            if (visibleBounds.contains(location))
                visible++;
            BitmapDescriptor icon = ReportMap.scaledBitmapDescriptor(this, getResources().getDrawable(R.drawable.grn_pushpin));
            // A single report is titled with its address; a group gets a count and the plural
            // report name, for example 3 and the pluralized name.
            String title = report.getAddress();
            if (reportGroup.size() > 1) {
                String name = ((AppOrderApplication) getApplication()).getReportType(report.getReportType(), this).getReportName();
                String plural = Inflector.getInstance().pluralize(name);
                title = String.format("%d %s", reportGroup.size(), plural);
            }
            Marker marker = mMap.addMarker(new MarkerOptions()
                .position(location)
                .icon(icon)
                .title(title));
            markerMap.put(marker, reportGroup);
            builder.include(location);
            qtyCopyFromRecords++;
        }

        // A restored camera always wins. Otherwise the view is fitted to the markers only when
        // none is on screen and updates are manual; in camera-idle mode the camera stays where the
        // user left it.
        if (cameraUpdate != null) {
            mMap.moveCamera(cameraUpdate);
            cameraUpdate = null;
        } else if (qtyCopyFromRecords > 0 && visible == 0) {
            if (doesUpdateMapOnCameraIdle() == false)
                adjustView(builder);
        }

        if (qtyCopyFromRecords > 1)
            invalidateOptionsMenu();
    }

    private void adjustView(LatLngBounds.Builder builder) {
        // build() needs at least one included point; showCopyFromRecords calls this only when at
        // least one marker was placed.
        final LatLngBounds bounds = builder.build();

        try {
            // newLatLngBounds with padding needs the map's size, so this move throws if the map
            // view has no size yet.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
        } catch (Exception e) {
            //Most likely, the map isn't initialized yet, so move the camera
            //once it changes.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                public void onCameraChange(CameraPosition arg0) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
                    //Remove listener so as not to keep moving the camera later
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }
    }

    /**
     * Fetches the full record for the chosen report on a new thread. On success it stores it as
     * the copy source and closes this screen; on failure it shows a toast.
     */
    @Override
    public void downloadCopyFromRecord(final String id, final String counterId) {
        // The alert is hidden from the worker thread once the fetch returns, whether or not it
        // succeeded.
        DialogUtility.showAlertCancel(SetLocationPhoenixGraffitiBusters.this, 
                String.format("Getting '%s'...", counterId));
        new Thread() {
            public void run() {
                String refersTo = core.getDetail().getDetailType().getRefersTo();
                String detailTypeId = core.getDetail().getDetailType().getId().toString();
                Report copyFromReport = new ReportParser().getCopyFromRecordFromServer(SetLocationPhoenixGraffitiBusters.this, refersTo, detailTypeId, id);
                // Nothing interrupts this thread yet, so this check only matters if interruption
                // is added.
                if (isInterrupted())
                    return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        DialogUtility.hideAlertCancel(SetLocationPhoenixGraffitiBusters.this);
                    }
                });

                if (copyFromReport == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SetLocationPhoenixGraffitiBusters.this, "Connectivity issue.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    AppOrderApplication app = (AppOrderApplication) getApplication();
                    ((Location) core.getDetail()).setCopyFrom(selectedReport.getId());
                    app.getWorkingReportType().setCopyFromReport(copyFromReport);
                    // The screen closes only after the copy source is stored on the working report
                    // type.
                    finish();
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are queued, not handled, because they arrive before onResume. The list is
        // cleared once they are handled.
        activityResults.add(new ActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onActivityResultPostResume()
    {
        for (ActivityResult activityResult: activityResults) {
            // A copy is started only for an OK result from the report viewer whose code extra is
            // "selected"; any other result is dropped when the list is cleared.
            if (activityResult.resultCode == Activity.RESULT_OK && activityResult.requestCode == SELECT_REPORT && activityResult.data.getStringExtra("code").equals("selected"))
                downloadCopyFromRecord(selectedReport.getId(), selectedReport.getCounter());
        }
        activityResults.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the fine-location request code is handled.
        switch (requestCode) {
            case PERMISSION_RESULT_REQUEST_FINE_LOCATION: {
                // A denial asks again right away, unless the user chose not to be asked. An empty
                // result, which comes from a cancelled request, is ignored.
                if (grantResults.length > 0 &&
                        grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Re-request permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_RESULT_REQUEST_FINE_LOCATION);
                }
                break;
            }
        }
    }

    /**
     * Camera idle follows both user panning and the animations started in onMapReady and
     * setLocation, so in camera-idle mode each of these can start an update.
     */
    @Override
    public void onCameraIdle()
    {
        if(doesUpdateMapOnCameraIdle())
            update();
    }


    /**
     * Calls the location service off the UI thread, parses its JSON reply into locationResponse,
     * and shows the outcome on the UI thread.
     */
    private class getPhoenixLocationData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared so a reply from an earlier run cannot be read if this run fails.
            locationResponse = null;
            progressDialog = new ProgressDialog(SetLocationPhoenixGraffitiBusters.this);
            progressDialog.setMessage("Finding address...");
            // The dialog cannot be dismissed by the user; onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "getting custom location");
            HttpURLConnection conn = null;
            URL url = null;
            String address = params[0];
            String lat = params[1];
            String lon = params[2];
            String streetInt = params[3];
            String city = params[4];
            boolean partyApproval = false;
            String statusMessage = "";
            String returnedAddress = "";
            boolean statusPresent = false;
            String permissionGiverName = "";
            String permissionGiverPhone = "";
            String permissionGiverDate = "";
            try {
                // The endpoint is the configured base URL followed by the text location.
                String myUrl = getString(R.string.nsd_url) + "location";
                url = new URL(myUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The connect attempt gives up after 2.5 s and each read after 10 s; either
                // timeout throws and is reported as the generic error.
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(10000);
                String method = conn.getRequestMethod();
                // For GET this is false, so no request body is sent; every input travels as a
                // request header.
                conn.setDoOutput(!method.equals("GET"));
                conn.setUseCaches(false);
                conn.setRequestProperty("APIKey", "YOUR_API_KEY");
                conn.setRequestProperty("latitude", lat);
                conn.setRequestProperty("longitude", lon);
                conn.setRequestProperty("intersection", streetInt);
                conn.setRequestProperty("address", address);
                conn.setRequestProperty("postDirection", "N");
                conn.setRequestProperty("city", city);
                // The status code is only logged. For an error status, getInputStream throws, and
                // that ends in the generic error string.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "response code: " + responseCode);
                InputStream in = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                JsonReader reader = new JsonReader(isr);
                // Lenient mode accepts JSON that strict parsing would reject; the reply must still
                // be a single top-level object.
                reader.setLenient(true);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    Log.d(TAG, "name: " + name);
                    // A name whose value is JSON null fails its check and falls through to
                    // skipValue, so its default stays.
                    if (name.equals("statusMessage") && reader.peek() != JsonToken.NULL) {
                        statusMessage = reader.nextString();
                        Log.d(TAG, "name: " + name + "value: " + statusMessage);
                    } else if (name.equals("statusPresent") && reader.peek() != JsonToken.NULL) {
                        // Accepts a real boolean or a string. For example, "TRUE" gives true and
                        // "yes" gives false.
                        if(reader.peek() == JsonToken.BOOLEAN){
                              statusPresent = reader.nextBoolean();
                        }
                        else{
                            statusPresent = reader.nextString().equalsIgnoreCase("true");
                        }
                        Log.d(TAG, "name: " + name + "value: " + statusPresent);
                    } else if (name.equals("returnedAddress") && reader.peek() != JsonToken.NULL) {
                        returnedAddress = reader.nextString();
                        // Written into the detail's Address on this worker thread while parsing is
                        // still going on.
                        updateAddressFromLocationData(returnedAddress);
                        Log.d(TAG, "name: " + name + "value: " + returnedAddress);
                    } else if (name.equals("partyApproval") && reader.peek() != JsonToken.NULL) {
                        String value = reader.nextString();
                        // "yes" or "na" in any letter case counts as approval; any other text,
                        // such as "no", does not.
                        if(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("na")) {
                            partyApproval = true;
                        } else {
                            partyApproval = false;
                        }
                        Log.d(TAG, "approval field: " + value);
                        Log.d(TAG, "name: " + name + "value: " + partyApproval);
                    } else if(name.equals("StreetInt")) {
                        // Read and only logged; it does not change the reply.
                        String streetIntersection = reader.nextString();
                        Log.d(TAG, "value: " + streetIntersection);
                    } else if(name.equals("permissionGiverName") && reader.peek() != JsonToken.NULL) {
                        permissionGiverName = reader.nextString();
                    } else if(name.equals("permissionGiverPhone") && reader.peek() != JsonToken.NULL) {
                        permissionGiverPhone = reader.nextString();
                    } else if(name.equals("permissionGiverDate") && reader.peek() != JsonToken.NULL) {
                        permissionGiverDate = reader.nextString();
                    } else {
                        // Unknown names are skipped whole, nested values included.
                        reader.skipValue();
                    }


                }
                reader.endObject();
                reader.close();
                try {
                    // locationResponse is an activity field set from the worker thread;
                    // onPostExecute reads it after the task completes. If parsing fails before
                    // this line, it stays null, as onPreExecute left it.
                    locationResponse = new SetLocationPhoenixGraffitiBusters.PhoenixLocationResponse(partyApproval, returnedAddress, statusMessage, permissionGiverName, permissionGiverPhone, permissionGiverDate, statusPresent);

                } catch (Exception e) {
                    Log.e(TAG, "doInBackground: Error instantiating locationResponse", e);
                }

            } catch (Exception e) {
                Log.d(TAG, "ERROR");
                Log.d(TAG, "error " + e.toString());
                Log.d(TAG, "message " + e.getMessage());
                Log.d(TAG, "cause: " + e.getCause());

                FirebaseCrashlytics.getInstance().recordException(e);

                // Any failure before or during parsing returns this fixed text, which leaves
                // locationResponse null.
                return "An error occurred in the Location Service Request.  ";
            }
            Log.d(TAG, "present: " + statusPresent);
            // On success the result is the status message, or empty when the reply had none.
            return statusMessage;

        }

        /**
         * Runs on the UI thread. It sets or clears the submit warning, then shows the status, a
         * toast, or the error dialog.
         */
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            Log.d(TAG, "response: " + result);
            progressDialog.dismiss();
            // The warning is set only for a reply that was parsed and denies permission; a failed
            // request clears it.
            if(!(locationResponse == null) && !locationResponse.permission) {
                Log.i(TAG, "no permission");
                core.getDetail().getRoot().findDetailTypeById(92352L)
                        .setSubmitWarning("Warning, permission required.");
            } else {
                core.getDetail().getRoot().findDetailTypeById(92352L)
                        .setSubmitWarning("");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(core.getActivity());
            builder.setCancelable(true);
            builder.setTitle("Attention");

            // Success needs a parsed reply and a result without the word Exception. A reply with
            // statusPresent "true", partyApproval "no" and message X sets the warning, passes
            // permission false on, and shows X.
            if (locationResponse != null && !result.contains("Exception")) {
                if (locationResponse != null && locationResponse.statusPresent) {
                    // The reply goes through core's activity as the edit-location listener, so the
                    // address, flag and giver details end up in the detail tree.
                    EditLocation.EditLocationDialogListener listener = (EditLocation.EditLocationDialogListener) core.getActivity();
                    listener.setAddress(locationResponse.getReturnedAddress());
                    listener.setHasPermission(locationResponse.permission);
                    listener.setPermissionGiverDetails(locationResponse.permissionGiverName, locationResponse.permissionGiverPhone, locationResponse.permissionGiverDate);
                    builder.setTitle("Attention");
                    builder.setMessage(locationResponse.statusMessage);
                    builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        };
                    });
                    builder.create().show();
                } else {
                    // When the reply has no status to present, the status message only appears
                    // briefly as a toast.
                    Toast.makeText(core.getActivity(), result, Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached when the request failed, or when parsing finished but building the reply
                // object threw; the result text is attached to the support email.
                builder.setMessage("There was an error getting the location data.  Please try again, and contact support if the issue persists.  ");
                builder.setPositiveButton("Email Support", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is wrapped in HTML and converted with Html.fromHtml for the
                        // email body; the subject adds the current time.
                        String message = String.format("<p>Error Message:</p><p>%s</p>", result);
                        message += "<p>Please provide additional information here:</p>";
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                                "developer@vendor.example", "app.support@city.example"});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "LocationService Error " + new Date().toString());
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message, null, null));
                        SetLocationPhoenixGraffitiBusters.this.startActivity(Intent.createChooser(emailIntent, "Send email"));
                    }
                });
                builder.setNegativeButton("dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }

        }

    }

    /**
     * Sets the street of the detail's Address object in place; doInBackground calls this during
     * parsing, and a null address is ignored.
     */
    private void updateAddressFromLocationData(String address) {
        if(address == null)
            return;

        Location detail = (Location) core.getDetail();
        Address addr = detail.getAddress();
        Log.d(TAG, "setting address: " + address);

        addr.setStreet(address);

        Log.d(TAG, "set address: " + addr.toString());

    }


}
