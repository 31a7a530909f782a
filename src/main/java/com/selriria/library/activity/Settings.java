package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.SystemFragment;
import com.selriria.library.xml.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the user's settings; the choices are written to the settings file when the screen is left.
 * Spinner positions are the stored values, except the load quantity, which stores the number shown.
 */
public class Settings extends AppCompatActivity {
	private static final String TAG = Settings.class.toString();

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	private List<String> loadQtys;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// On early return loadQtys stays null, which is how onPause knows the views were never set
		// up.
		if (app.wasKilled(this)) return;
		setContentView(R.layout.settings);
		fieldOfficerCore.styleActionBar("Settings");

		UserSettings settings = app.getSettings();
		// Same default as Home.proxy uses when nothing is stored yet.
		if (settings.getHomeScreen() == null) {
			settings.setHomeScreen(Integer.parseInt(getString(R.string.default_home_screen)));
		}

		List<String> homeScreens = new ArrayList<String>(Arrays.asList(UserSettings.HOME_SCREEN));
		// HOME_SCREEN has no label for the "new report" home screen, which can only come from the
		// default_home_screen resource.
		if (settings.getHomeScreen() != null && settings.getHomeScreen() == UserSettings.HOME_SCREEN_NEW_VIEW) {
			// Appended last, so its position is HOME_SCREEN.length; since onPause stores the
			// position, that must equal HOME_SCREEN_NEW_VIEW for the choice to survive a save.
			homeScreens.add("New Report");
		}
		// A stored value with no entry at that position leaves the spinner on the first item, and
		// onPause then saves 0.
		setSpinner(R.id.homeScreen, homeScreens, settings.getHomeScreen());
		setSpinner(R.id.mapType, Arrays.asList(UserSettings.MAP_TYPES), settings.getMapType());
		setSpinner(R.id.mapPinTouchAction, Arrays.asList(UserSettings.MAP_PIN_ACTION), settings.getMapPinTouchAction());
		setSpinner(R.id.reverseGeocoder, Arrays.asList(UserSettings.REVERSE_GEOCODER), settings.getReverseGeocoder());

		// The stored quantity may not be one of the options (the default is 5), so it is added.
		loadQtys = settings.getListMapLoadQtyOptions();
		String qty = String.valueOf(settings.getListMapLoadQty());
		// An unlisted quantity goes to the front; for example 5 with options 10, 25 and 50 gives
		// 5, 10, 25, 50 with 5 selected.
		if (!loadQtys.contains(qty)) loadQtys.add(0, qty);
		setSpinner(R.id.listMapLoadQty, loadQtys, loadQtys.indexOf(qty));
		// The spinner is hidden unless the flag is exactly TRUE, so null hides it too; a hidden
		// spinner is still read and saved in onPause.
		if (!Boolean.TRUE.equals(app.getStartupData().getUserCanSetListLoadQty())) {
			findViewById(R.id.listMapLoadQtyLabel).setVisibility(View.GONE);
			findViewById(R.id.listMapLoadQty).setVisibility(View.GONE);
		}

		((CheckBox) findViewById(R.id.stayLoggedIn)).setChecked(settings.isStayLoggedIn());

		findViewById(R.id.editProfile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Settings.this, EditUserProfile.class));
			}
		});
		// The System tab (build, server, policies, reset) sits below the settings.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.system, new SystemFragment()).commit();
		}
	}

	/**
	 * Selects an item only when selected is a valid index; otherwise the spinner keeps its first
	 * item.
	 */
	private void setSpinner(int id, List<String> items, Integer selected) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setAdapter(adapter);
		if (selected != null && selected >= 0 && selected < items.size()) spinner.setSelection(selected);
	}

	private int position(int id) {
		return ((Spinner) findViewById(id)).getSelectedItemPosition();
	}

	@Override
	public void onPause() {
		super.onPause();
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// Null means onCreate returned early, and the spinners cannot be read.
		if (loadQtys == null) return;
		UserSettings settings = app.getSettings();
		settings.setHomeScreen(position(R.id.homeScreen));
		settings.setMapType(position(R.id.mapType));
		settings.setMapPinTouchAction(position(R.id.mapPinTouchAction));
		settings.setReverseGeocoder(position(R.id.reverseGeocoder));
		// The number shown is stored, not its position, so every option must parse as an integer.
		settings.setListMapLoadQty(Integer.valueOf(loadQtys.get(position(R.id.listMapLoadQty))));
		settings.setStayLoggedIn(((CheckBox) findViewById(R.id.stayLoggedIn)).isChecked());
		// Saved on every pause, including when EditUserProfile opens on top.
		Parser.saveXml(this, settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
