/*
 * An upload made of one XML payload and no photos. The constructor saves the payload to its own
 * file, gives the state file a name and saves the initial state. uploadImpl sends the payload
 * once, marks it as sent, deletes the payload file and saves the state again. notifyActivity
 * builds an intent that carries the server response.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;

public class UploadPunch extends Upload {
	private static final String TAG = UploadPunch.class.toString();
	public static final String PUNCH_EXT = ".punch.xml";

	public UploadPunch() {}

	public UploadPunch(Activity activity, AppOrderApplication app, String actionPath, String xml) {
		super(activity, app);
		// The base URL and actionPath are joined with nothing between them, in the same way
		// uploadPhotos appends "phone/photo".
		this.url = String.format("%s%s",activity.getString(R.string.app_order_url), actionPath);
		this.userId = app.getStartupData().getUser();
		desc =  " Synchronizing with server. Hit back button to synchronize in background.";
		this.xmlUploaded = false;
		fileName = Uploader.saveXml(activity, xml, PUNCH_EXT, null);
		// The state file is named from the current milliseconds, so 1000 ms gives
		// "1000.upload.xml".
		uploadFileName = System.currentTimeMillis()+UPLOAD_EXT;
		Uploader.saveXml(activity, this.toXml(), null, this.uploadFileName);

	}

	@Override
	public String toXmlPlus() {
		return "";
	}

	@Override
	public boolean uploadImpl(UploadService ctx) {

		// Once xmlUploaded is true, whether set here or restored from saved state, later calls
		// return true without sending again.
		if (!this.xmlUploaded) {
			this.response = Uploader.multiPartUpload(ctx, this.fileName, this.url, this);
			if (this.response != null) {
				this.xmlUploaded = true;
				if (!ctx.getFileStreamPath(this.fileName).delete()) {
					Log.e(TAG, "Could not delete "+fileName);
				}
				Uploader.saveXml(ctx, this.toXml(), null, this.uploadFileName);
			}
			if (!this.xmlUploaded) return false;
		}
		return true;		
	}

	@Override
	public Intent notifyActivity() {
		// response is kept only in memory, because toXml does not write it.
		Log.i(TAG, "notify "+this.response);
		Intent intent = new Intent();
		// The package name and suffix are joined with no separator, so package "a.b" gives
		// "a.bINTENT_PUNCH_COMPLETE". A receiver has to match this exact string.
		intent.setAction( this.packageName + "INTENT_PUNCH_COMPLETE");
		intent.putExtra("response", response);
		return intent;
	}

	@Override
	public boolean isReport() {
		return false;
	}
}
