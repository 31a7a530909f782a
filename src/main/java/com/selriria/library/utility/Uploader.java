/*
 * Posts a file from the app's private storage to a URL as multipart form data, and writes XML
 * reports into that storage. The upload state lives in static fields shared by all calls. While a
 * file streams, each written chunk calls checkIn, which binds UploadService the first time and
 * pings it afterwards. The finally block of multiPartUploadInternal unbinds it. multiPartUpload
 * wraps the internal call, so a failure becomes a null result plus an optional error on the
 * Upload.
 */
package com.selriria.library.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.selriria.library.domain.Upload;
import com.selriria.library.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Uploader {

	private static final String TAG = Uploader.class.toString();
	public final static String REPORT_EXT = ".report.xml";
	static final int netConnectTimeout=10000;

	private Activity webActivity;

	private static UploadService mBoundService = null;
	private static boolean mIsBound = false;
	/**
	 * One static connection is shared by every upload. When the bind completes, it stores the
	 * service and makes the first check-in itself.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((UploadService.LocalBinder) service).getService();
			mBoundService.checkIn();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	private static void doUnbindService(Context context) {
		if (mIsBound) {
			context.unbindService(mConnection);
			mIsBound = false;
			mBoundService = null;
		}
	}

	/**
	 * Binds on an upload's first use (unbinding drops the service) and only signals activity after
	 * that; mIsBound is set at request time, before the connection exists.
	 */
	private static void checkIn(Context context) {
		if (mBoundService == null) {
			context.bindService(new Intent(context,
					UploadService.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		} else
			mBoundService.checkIn();
	}
	
	private static String multiPartUploadInternal(Context context, String upload_file, String actionUrl)
			throws Exception {
		String sresult = null;
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		InputStream is = null;

		try {
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// The boundary must not appear inside the file bytes. Each part starts with two
			// hyphens plus the boundary, and the body ends with the boundary followed by two more
			// hyphens.
			String boundary = "*****++++++************++++++++++++";

			ByteArrayOutputStream sb = new ByteArrayOutputStream();

			Log.d(TAG, "UploadFile: " + upload_file);
			Log.d(TAG, "ActionURL: " + actionUrl);

			URL url = new URL(actionUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(netConnectTimeout);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + lineEnd);

			// Two fixed text fields, from=auto and to=ja, come before the file part. Each is
			// written as a header, a blank line, the value and then the next boundary.
			ds.writeBytes("Content-Disposition: form-data; name=\""
					+ "from" + "\"" + lineEnd);
			ds.writeBytes(lineEnd);
			ds.writeBytes("auto" + lineEnd);
			ds.writeBytes(twoHyphens + boundary + lineEnd);

			ds.writeBytes("Content-Disposition: form-data; name=\"" + "to"
					+ "\"" + lineEnd);
			ds.writeBytes(lineEnd);
			ds.writeBytes("ja" + lineEnd);
			ds.writeBytes(twoHyphens + boundary + lineEnd);

			// The file part sends the stored file name as its filename under the field some_data,
			// and the raw bytes follow the blank line.
			ds
					.writeBytes("Content-Disposition: form-data; name=\"some_data\";filename="
							+ "\"" + upload_file + "\"" + lineEnd);
			ds.writeBytes(lineEnd);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			// The name is resolved inside the app's private files directory, the same place
			// saveXml writes to.
			FileInputStream fis = new FileInputStream(context.getFileStreamPath(upload_file));

			int length = -1;
			while ((length = fis.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
				// Runs after every read of up to 1024 bytes, so a 3000-byte file checks in three
				// times. The first call requests the bind, and later calls reach the service only
				// once the connection has arrived.
				checkIn(context);
			}
			ds.writeBytes(lineEnd);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			fis.close();
			ds.flush();
			ds.close();
			ds = null;

			// getResponseCode sends the request and waits for the status. Any status but 200
			// throws with the server's message, which multiPartUpload turns into a null result.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = con.getInputStream();
				bufferSize = 1024;
				buffer = new byte[bufferSize];
				length = -1;
				while ((length = is.read(buffer)) != -1) {
					// Collects the bytes; the whole reply is decoded at once with the platform
					// default charset, so a multi-byte character split across two reads stays whole.
					sb.write(buffer, 0, length);
				}
				is.close();
				is = null;
				sresult = sb.toString();
				Log.d(TAG, sb.toString());
			} else
				throw new Exception(con.getResponseMessage());

		} finally {
			if (is != null)
				is.close();
			if (ds != null)
				ds.close();
			if (con != null)
				con.disconnect();
			// Runs on success and on failure, so the binding is dropped either way.
			doUnbindService(context);
		}
		return sresult;
	}
	
	public static String multiPartUpload(Context context, String upload_file, String actionUrl) {
		return multiPartUpload(context, upload_file, actionUrl, null);
	}

	/**
	 * Never throws. Any failure, including a non-200 reply, yields null, and the exception text
	 * goes to upload.error when an Upload is given.
	 */
	public static String multiPartUpload(Context context, String upload_file, String actionUrl,
			Upload upload) {
		String result = null;
		try {
			result = multiPartUploadInternal(context, upload_file, actionUrl);
		} catch (Exception e) {
			if (upload != null)
				upload.error(e.toString());
		}
		return result;
	}
		
	public static String saveXml(Context context, String output, String fileExtension, String fileName) {
		 
        // Without a name, the current time in milliseconds plus the extension is used, so 1234
        // with REPORT_EXT gives 1234.report.xml.
        if (fileName==null)
        	fileName = System.currentTimeMillis() + fileExtension;
 
        FileOutputStream fos=null;
        OutputStreamWriter out=null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out=new OutputStreamWriter(fos);
            out.write(output);
            out.flush();
            
            Log.d(TAG, "Report saved");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
            	if (out!=null)
            		out.close();
            	if (fos!=null)
            		fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The name is returned even when writing failed, since errors are only logged.
        return fileName;
    }
}
