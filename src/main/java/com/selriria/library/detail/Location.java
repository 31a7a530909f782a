/*
 * Keeps a location detail whose address, with latitude and longitude, is serialized as XML into
 * value. On a new entry, getViews starts a background thread that reads the app's device location
 * and reverse geocodes it through a chain of web geocoders. That thread stores the result and
 * posts the text, with its target view, to the DetailList handler. On the location screen,
 * setValue and getValue fill the address from a copied report or from typed text and request the
 * map. The map's onMapReady callback then writes the map center into the address and value. These
 * paths, including the worker thread, share address, value, startingLatLng and the updating flag.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.activity.detail.SetLocationPhoenixGraffitiBusters;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.utility.DrawableManager;
import com.selriria.library.utility.ReverseGeocoder;
import com.selriria.library.xml.Parser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Location extends ActivityDetailTypeWrapper implements OnMapReadyCallback {
	public static final String INSTRUCTIONS = "Slide/zoom map to more precisely capture your actual location. Tap 'Update' when your location is in the crosshairs. Address can be edited from context menu.";

	private static final String TAG = Location.class.toString();

	/**
	 * Set true when the address came from a saved value or from a successful forward geocode.
	 */
	private boolean userModified = false;
	/**
	 * Lets only one background address update run at a time: set before the worker starts, cleared
	 * when it finishes.
	 */
	private boolean updating = false;
	private final String UPDATING = "Updating...";	
	
	private Address address = new Address();

	@Override
	protected int getIcon() {
		return R.drawable.ic_action_directions;
	}
	
	protected GoogleMap mMap;
	/**
	 * Center to record when the map is ready; null means onMapReady uses the camera's current
	 * target.
	 */
	protected LatLng startingLatLng;

	/**
	 * Asks the fragment with id map for its map, and onMapReady then records the center. The
	 * activity must be an AppCompatActivity hosting that SupportMapFragment, or the cast or the
	 * null fragment fails.
	 */
	public void initGoogleMap(Activity act) {
		SupportMapFragment mapFragment = (SupportMapFragment) ((AppCompatActivity)act).getSupportFragmentManager()
			.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void setValue(Activity act) {
	    Log.i(TAG, "setValue" + value);
		// the record chosen on SetLocation to copy from gives its address and position
		WorkingReportType working = ((AppOrderApplication) act.getApplication()).getWorkingReportType();
		Report copied = working.getCopyFromReport();
		working.setCopyFromReport(null);
		if (copied != null) setValues(this, copied);
		startingLatLng = copied == null || copied.getLatitude() == null ? null
				: new LatLng(Double.parseDouble(copied.getLatitude()), Double.parseDouble(copied.getLongitude()));
		SupportMapFragment mapFragment = (SupportMapFragment) ((AppCompatActivity)act).getSupportFragmentManager()
			.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public boolean getValue(Activity act) {
		Log.i(TAG, "getValue1 " + value);
		if (value == null || value.trim().equals("")) return false;
		
		value = value.replace("&", "and");
		this.address = Address.factory(value);

		Log.i(TAG, "getValue2 " + address.toXML());

		SupportMapFragment mapFragment = ((SupportMapFragment) ((AppCompatActivity) act).getSupportFragmentManager()
				.findFragmentById(R.id.map));
		mapFragment.getMapAsync(this);
		SetLocation sl = (SetLocation)act;
		sl.setAddress(address.toString());

		return true;
	}

	public Location(DetailType dt) {
		super(dt);
		activityAction = ".SetLocation.action";
		activityClass = SetLocation.class;
		
		Log.d(TAG, "Location: detailType Id: " + dt.getId());
		if(dt.getId() == 91166l) { // hard-coded detail type that uses its own location screen
			activityAction = ".SetLocationPhoenixGraffitiBusters.action";
			activityClass = SetLocationPhoenixGraffitiBusters.class;		
		}
		
		Log.d(TAG, "Location: activity class: " + activityClass);
		Log.d(TAG, "Location: activity action: " + activityAction);
	}

	public boolean isUserModified() {
		return userModified;
	}
	
	public void setUserModified(boolean userModified) {
		this.userModified = userModified;
	}

	@Override
	public String required(Activity activity) {
		if(!detailType.getRequired()) return null;
		if(address.blank()) {
			return String.format("Address required.\r\n\r\n%s", INSTRUCTIONS);
		}
		return null;
	}	

	@Override
	public List<View> getReview(AppCompatActivity activity) {

		AppOrderApplication app = (AppOrderApplication)activity.getApplication();
		DrawableManager dm = app.getDrawableManager();

		ViewGroup rowWithName = (ViewGroup)View.inflate(activity, R.layout.detail_edit_row, null);

		((TextView)rowWithName.findViewById(R.id.name)).setText(detailType.getName());
		((TextView)rowWithName.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);

		TextView valueView = ((TextView)rowWithName.findViewById(R.id.value));
		valueView.setText(address.toString());

		//if this address was copied from a previous report, provide link to that report
		if(address.getCopyFrom() != null && !address.getCopyFrom().isEmpty()) {
			valueView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	viewReport(activity, address.getCopyFrom());
	            }
			});
		}

		// The icon tint is the nav bar color with a 77 alpha prefix; e.g. color "3366CC" gives
		// "#773366CC".
		Drawable drawable = dm.tintDrawable(activity, getIcon(), String.format("#77%s", app.getWorkingReportType().getReportType(activity).getNavBarColor()));

		ImageButton button = (ImageButton)rowWithName.findViewById(R.id.button);
		button.setImageDrawable(drawable);

		button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a map app at the stored coordinates; e.g. latitude 33.5 and longitude
                // -112.1 give geo:0,0?q=33.5,-112.1.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                		Uri.parse(String.format("geo:0,0?q=%s,%s", address.getLatitude(), address.getLongitude())));
                activity.startActivity(mapIntent);
            }
		});

		List<View> list = new ArrayList<View>();
		list.add(rowWithName);
		return list;
	}

	private void viewReport(AppCompatActivity activity, String reportId) {
		Intent intent = new Intent(activity, ViewReport.class);
		intent.putExtra("reportId", reportId);
		intent.putExtra("viewOnly", "true");
		activity.startActivity(intent);
	}

	/**
	 * Forward geocodes the current address text with the platform Geocoder and keeps only the
	 * first match. Only a match with both coordinates writes them, sets userModified and returns
	 * true. No match, a match without coordinates, or any exception returns false and leaves the
	 * address unchanged.
	 */
	public boolean getLocationFromGoogle(Activity act) {
		boolean success = false;
		Log.d(TAG, "getting location from Google");
		
		Geocoder gc = new Geocoder(act, Locale.getDefault());
		try {
			List<android.location.Address> addrs = gc.getFromLocationName(address.toString(), 1);
			if (addrs.size() > 0) {
				android.location.Address loc = addrs.get(0);
				if(loc.hasLatitude() && loc.hasLongitude()) {
					address.setLongitude("" + loc.getLongitude());
					address.setLatitude("" + loc.getLatitude());
					userModified = true;
					success = true;
				}
			} else {
				Log.e(getClass().toString(), "no addresses");
			} 
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return success;
	}

	public boolean getCustomLocationData(Activity act) throws MalformedURLException, IOException {
		getLocationFromGoogle(act);

		Log.d(TAG, "getting custom location");

		String url = act.getApplication().getString(R.string.nsd_url);
		URL obj = new URL(url + "location"); 	
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		try {
			con.setRequestMethod("GET");
			con.setConnectTimeout(2500);
			con.setReadTimeout(5000);
			con.setDoOutput(con.getRequestMethod().equals("GET") ? false : true);
			con.setUseCaches(false);
			con.setRequestProperty("APIKey", "YOUR_API_KEY");
			con.setRequestProperty("latitude", "33.4483771");
			con.setRequestProperty("longitude", "-112.0740373");
			con.setRequestProperty("intersection", "StreetInt");
			con.setRequestProperty("address", "N CENTRAL AVE & E WASHINGTON ST");
			
			int status = con.getResponseCode();
			Log.d(TAG, "response code: " + status);
			
			con.getInputStream();
			
		} catch (Exception e) {
			Log.d(TAG, "ERROR");
			Log.d(TAG, "error " + e.toString());
			Log.d(TAG, "message " + e.getMessage());
			Log.d(TAG, "cause: " + e.getCause());
		}
		
		JSONObject customLocationData = new JSONObject();
		return true;
	}

	/**
	 * Reverse geocodes the coordinates into the address and returns its text, or null when the
	 * last attempt made threw. The geocoder is chosen from the settings of the startup user.
	 */
	public String getAddressFromWebService(Activity act, double lat, double lon) {
		//Check the settings for the reverse geocoder to use
		AppOrderApplication app = (AppOrderApplication)act.getApplication();
		
		UserSettings settings = app.getSettings(app.getStartupData().getUser());
		
		int tryCount = 0;
		String ret = null;		
		while(true) {
			ret = getAddressFromWebService_(act, lat, lon);
			// Fallback only happens when the setting is REV_GEO_AUTO, the first geocoder. It then
			// tries each next geocoder until one returns text or the list runs out.
			if(settings.getReverseGeocoder() != UserSettings.REV_GEO_AUTO ||
					ret != null || tryCount >= (UserSettings.REVERSE_GEOCODER.length - 1)) break;
			
			tryCount++;
			
			Log.i(TAG, "failed: " + tryCount);
			
			settings.nextRevGeoCoder();
		}
		// Settings are saved only when the retry count is above zero and below the last geocoder
		// index; with four geocoders, 1 or 2 retries save, while 0 or 3 do not.
		if(tryCount > 0 && tryCount < (UserSettings.REVERSE_GEOCODER.length - 1)) {
			Parser.saveXml(act, settings);
		}
		// A lookup that filled nothing still leaves the street name "unknown" in place.
		if(address.blank()) {
			address.setStreetName("unknown");
		}
		
		return ret;
	}
	
	
	/**
	 * Reverse geocodes one point with ReverseGeocoder and merges the first result into the address
	 * field by field; a null field keeps the old value. Feature name becomes the street number
	 * only when it differs from the thoroughfare, so a feature "Main St" equal to thoroughfare
	 * "Main St" is not taken as a number. An exception returns null, which drives the fallback
	 * above. An empty result is logged, but the current address text is still returned.
	 */
	public String getAddressFromWebService_(Activity act, double lat, double lon) {
		Log.d(TAG, "getAddressFromWebService_: lat: " + lat + "; lon: " + lon);
		
		ReverseGeocoder gc = new ReverseGeocoder(act);
	
		try {
			List<android.location.Address> addrs = gc.getFromLocation(lat, lon, 1);
			if (addrs != null && addrs.size() > 0) {
				if(addrs.get(0).getFeatureName() != null && !addrs.get(0).getFeatureName().equals(addrs.get(0).getThoroughfare())) {
					address.setStreetNumber(addrs.get(0).getFeatureName());
				}
				if(addrs.get(0).getThoroughfare() != null) {
					address.setStreetName(addrs.get(0).getThoroughfare());
				}
				if(addrs.get(0).getLocality() != null) {
					address.setCity(addrs.get(0).getLocality());
				}
				if(addrs.get(0).getAdminArea() != null) {
					address.setState(addrs.get(0).getAdminArea());
				}
				if(addrs.get(0).getPostalCode() != null) {
					address.setZipCode(addrs.get(0).getPostalCode());
				} 
			} else {
				Log.e(getClass().toString(), "no addresses");
			} 
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "" + e.getMessage());
			return null;
		}
		Log.i(TAG, address.toString() == null ? "getAddressFromWebService null" : "getAddressFromWebService: "+address.toString());
		return address.toString();
	}

	@Override
	public String getValueText(Activity activity) {
		return address.blank() && ((AppOrderApplication) activity.getApplication()).getLocation() != null
				? UPDATING : address.toString();
	}

	@Override
	public void reset(Context context) {
		super.reset(context);
		address = new Address();
	}

	/**
	 * Runs the lookup on a new thread so the network calls stay off the calling thread, and a
	 * second call while one runs returns at once. With no device location the worker sets nothing.
	 * The activity must be DetailList, whose handler receives the view in obj and the text under
	 * "text".
	 */
	private void updateAddressTask(final Activity activity, final TextView tv) {
		if(updating) return;
		updating = true;

		Thread thread = new Thread() {
		    @Override
		    public void run() {
				AppOrderApplication app = (AppOrderApplication) activity.getApplication();
				android.location.Location loc = app.getLocation();							
				if(loc != null) {
					double lat = loc.getLatitude();
					double lon = loc.getLongitude();							

					getAddressFromWebService(activity, lat, lon);
					// Coordinates are written after the lookup, from the device fix itself, and
					// the XML in value then carries both.
					address.setLatitude("" + lat);
					address.setLongitude("" + lon);
					value = address.toXML();

					Handler handler = ((DetailList) activity).getHandler();
					Message msg = handler.obtainMessage();
					msg.obj = tv;
					msg.getData().putString("text", address.toString());
					handler.sendMessage(msg);							
				} 
				// Cleared whether or not a location was found, so a later call can start a new
				// lookup.
				updating = false;
			}
		};
		thread.start();
	}

	@Override
	public List<View> getViews(AppCompatActivity activity) {
		List<View> views = super.getViews(activity);

		AppOrderApplication app = (AppOrderApplication)activity.getApplication();

		//if this address wasn't set, try to set it using device location
		if(address.blank() && app.getWorkingReportType().getReport() == null) {
			Log.i(TAG, "address was blank");
			if(views.size() > 0) {
				updateAddressTask(activity, (TextView)views.get(0).findViewById(R.id.value));
			}
		}

		return views;
	}

	public Address getAddress() {
		return address;
	}

	@Override
	protected void setValue(Map<String, Detail> details, Report report) {
		super.setValue(details, report);	
		Log.i(TAG, "setValue w map " + value);
		if(value != null && !value.trim().equals("") && !value.trim().equals("null")) {
			userModified = true;
			this.address = Address.factory(value);
		}
	}

	/**
	 * Report id stamped onto the address in onMapReady; review uses it to link back to that
	 * report.
	 */
	private String copyFrom;
	
	public void setCopyFrom(String copyFrom) {
		this.copyFrom = copyFrom;
	}

	@Override
	public void onMapReady(GoogleMap mMap) {
		this.mMap = mMap;
		LatLng center = startingLatLng;
		Log.d(TAG, "onMapReady: center: " + center);

		if(center == null) {
			//now we just kind of roll with wherever we are...
			center = this.mMap.getCameraPosition().target;
		}
		address.setLatitude("" + center.latitude);
		address.setLongitude("" + center.longitude);
		if(copyFrom != null) address.setCopyFrom(copyFrom);
		value = address.toXML();
		Log.i(TAG, value);
	}
}
