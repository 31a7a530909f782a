/*
 * Shows a fixed five-entry tools list whose taps open an About dialog, the upload list, the
 * download list, a reset through FieldOfficerCore, or the reports screen. The list text lives in
 * the items array, which the adapter displays directly. onResume rewrites the Uploads and
 * Downloads entries with current counts from the application and tells the adapter to redraw.
 * onCreateView captures package version details that the About entry later reads. The accept
 * callback of a cancel/accept dialog opens a store page for a log-sending app.
 */
package com.selriria.library.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.DownloadList;
import com.selriria.library.activity.MyReportsActivity;
import com.selriria.library.activity.UploadList;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.utility.DialogUtility;

public class Tools extends Fragment implements AlertCancelAccept.AlertCancelAcceptListener {
	private static final String TAG = Tools.class.toString();
	/**
	 * Package id of the log-sending app whose store page the accept callback opens.
	 */
	private static final String SEND_LOG_PACKAGE = "org.l6n.sendlog";
	private int versionNumber;
	private String versionName;
	private String packageName;
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore((AppCompatActivity) getActivity());
	
	/**
	 * Positions here must match the cases in onSelect, and onResume overwrites entries 1 and 2 in
	 * place, so reordering this array means changing both.
	 */
	String[] items = {"About", "Uploads", "Downloads", "Reset", "My Reports"};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Created once the fragment has been created, so resetTask works against the hosting
    	// activity.
    	fieldOfficerCore = new FieldOfficerCore((AppCompatActivity) getActivity());
    }
       
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
        View view = inflater.inflate(R.layout.plain_list, container, false);
        
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onSelect(parent, position, id);
			}
        });
        // An ArrayAdapter built from an array keeps reading that same array through Arrays.asList,
        // which is why onResume can edit items and then just call notifyDataSetChanged.
        ListAdapter adapter = new ArrayAdapter<String>(getActivity(),  R.layout.list_black_text, R.id.list_content, items);
		lv.setAdapter(adapter);
		
		// If the lookup throws, versionNumber stays 0 and the two strings stay null, and the About
		// text prints them as they are.
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionNumber = pInfo.versionCode;
			versionName= pInfo.versionName;
			packageName = pInfo.packageName;

		} catch (PackageManager.NameNotFoundException e) {
		}
		
        return view;
    }
    
    @Override
	public void onResume() {
    	super.onResume();
    	
    	AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
   	
		// Counts are read fresh on every resume, for example 3 pending uploads make entry 1 read
		// "Uploads - 3".
		int uploadListSize = application.getUploads().getUploads().size();
		int downloadListSize = application.getDownloads().size();

		this.items[1] = "Uploads - "+ uploadListSize;
		this.items[2] = "Downloads - "+ downloadListSize;

		
		((ArrayAdapter)((ListView) getActivity().findViewById(android.R.id.list)).getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Puts nothing into the bundle, so this fragment keeps no instance state of its own.
     */
    @Override
	public void onSaveInstanceState(Bundle b) {
    }
    
    protected void onSelect(AdapterView a, int position, long id){
    	switch(position){
    	case 0:

			// Lines are separated by CRLF: app name, package name, a blank line, then for example
			// "Version code: 34" and "Version name: 2.1".
			String about = String.format("%s\r\n%s\r\n\r\nVersion code: %d\r\nVersion name: %s\r\n", getString(R.string.app_name), packageName, versionNumber, versionName, packageName);
			DialogUtility.showAlertOk(getActivity(), "About", about, -1, false);
    		break;
    	case 1:
			Intent uploadIntent = new Intent(getActivity(), UploadList.class);
			startActivity(uploadIntent);
    		break;
    	case 2:
			Intent downloadIntent = new Intent(getActivity(), DownloadList.class);
			startActivity(downloadIntent);
    		break;
    	case 3:
    		// The same reset the system tab's reset button performs.
    		fieldOfficerCore.resetTask(true);
    		break;
    	case 4:
    		startActivity(new Intent(getActivity(), MyReportsActivity.class));
    		break;
    	}
    }
    
    // AlertCancelAcceptListener interface
	@Override
	public void onAcceptAlertCancelAccept(int dialogId) {
		// The market: scheme asks an installed store app to open the details page for
		// SEND_LOG_PACKAGE; dialogId is not checked, so every accepted dialog that reports here
		// does this.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
	        .setData(Uri.parse(String.format("market://details?id=%s",SEND_LOG_PACKAGE)));
	    startActivity(goToMarket);
	}

	@Override
	public void onCancelAlertCancelAccept(int dialogId) {
		// nothing
	}

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action finishes the host activity; any other item returns false so other
        // handlers can take it.
        switch (item.getItemId()) {
        case android.R.id.home:
            getActivity().finish();
            return true;
        }
        return false;
    }
}
