/*
 * Builds the system tab. It inflates a layout and fills text views with the package version, a
 * version read from sync data stored on disk, the host of the configured server URL, and the
 * working report type's name and version. Registered users also see their user name. The privacy
 * policy, terms and attributions rows open a text viewer, but only when their text is non-blank.
 * The reset row calls the shared FieldOfficerCore. A settings row appears only when a string
 * resource parses as true, and a crash row appears only in debuggable builds or under certain
 * package names.
 */
package com.selriria.library.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.TextViewer;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.xml.SyncDataParser;

import java.net.URI;

public class SystemFragment extends Fragment {

	protected FieldOfficerCore fieldOfficerCore;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// FLAG_DEBUGGABLE is one bit of the flags mask, so a non-zero AND means the manifest marks
		// the app debuggable.
		boolean debuggable = 0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		// Boolean.parseBoolean ignores case and gives false for any text other than "true", so a
		// missing or mistyped value keeps the settings row hidden.
		boolean showSettings = Boolean.parseBoolean(getResources().getString(R.string.show_settings_on_system_tab));
		
		fieldOfficerCore = new FieldOfficerCore((AppCompatActivity) getActivity());
		
		View view = inflater.inflate(R.layout.system, container, false);
		
		AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
		StartupData mStartupData = application.getStartupData();
		
		// getHost keeps only the host part of the URL, dropping scheme, port and path, and returns
		// null when the string has no authority.
		String serverName = URI.create(application.getString(R.string.app_order_url)).getHost();
		String reportTypeName = application.getWorkingReportType().getReportType(getActivity()).getName();
		String schemaVersion = application.getWorkingReportType().getReportType(getActivity()).getReportVersion();
		// The version shown beside the version name comes from the sync data file named after the
		// startup user, not from the installed package.
		String appVersion = new SyncDataParser().fromDisk(
				getActivity(), new SyncData(mStartupData.getUser()).fileName()).getAppVersion();
		
		// get version
	    try {
	        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	        // Puts the name first and the code in brackets, for example versionName 2.1 with
	        // versionCode 34 gives "2.1 (34)".
	        String version = String.format("%s (%d)", pInfo.versionName, pInfo.versionCode);
            ((TextView) view.findViewById(R.id.versionText)).setText(String.format(version));
            ((TextView) view.findViewById(R.id.versionNameText)).setText(appVersion);
            ((TextView) view.findViewById(R.id.serverName)).setText(serverName);
            ((TextView) view.findViewById(R.id.reportTypeName)).setText(reportTypeName);
            ((TextView) view.findViewById(R.id.schemaVersionText)).setText(schemaVersion);
            
	    } catch (PackageManager.NameNotFoundException e) {
	    }
		
	    // The user name row is only made visible here, so it appears only for registered users.
	    if(mStartupData.getRegistered()){
	    	view.findViewById(R.id.userName).setVisibility(View.VISIBLE);
	    	((TextView) view.findViewById(R.id.userNameText)).setText(mStartupData.getUsername());
	    }
	    
	    // textItem returns early for null or whitespace-only text, so each of these three rows is
	    // wired and shown only when there is content for it.
	    textItem(view, "Privacy Policy", R.id.privacyPolicy, application.getStartupData().getPrivacyPolicy());
	    textItem(view, "Terms & Conditions", R.id.termsConditions, application.getStartupData().getTermsConditions());
	    textItem(view, "Attributions", R.id.attributions, application.getAttributions());
	    
	    view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
				
				// Runs the same reset as the Reset entry of the Tools list.
				fieldOfficerCore.resetTask(true);
			}
		});
	    
	    Log.d("SystemFragment","PackageName: "+ getActivity().getApplication().getPackageName());
	    
	    if(showSettings){
	    	view.findViewById(R.id.show_settings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), Settings.class);
					startActivity(intent);
				}
			});
	    	view.findViewById(R.id.settings).setVisibility(View.VISIBLE);
	    }
	    
	    // The crash row is offered when the build is debuggable or when the package name contains
	    // either of two fixed substrings, so those packages get it even in non-debuggable builds.
	    if(debuggable || getActivity().getApplication().getPackageName().contains("AppOrderTest") || getActivity().getApplication().getPackageName().contains("PhoenixBusStops")){
			view.findViewById(R.id.crashButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// deliberate crash for testing
					int b = 1 / 0;
				}
			});
			view.findViewById(R.id.crash).setVisibility(View.VISIBLE);
	    }

		return view;
	}
	
	/**
	 * Makes the row visible and has a tap open TextViewer with the title and text as the TITLE and
	 * TEXT extras; for null or blank text the row is left as the layout set it.
	 */
	private void textItem(View view, final String title, int id, final String text){
		if(text == null || text.trim().equals(""))
			return;
		
	    view.findViewById(id).setVisibility(View.VISIBLE);
	    view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TextViewer.class);
				intent.putExtra("TITLE", title);
				intent.putExtra("TEXT", text);
				startActivity(intent);
			}
		});
	}

}
