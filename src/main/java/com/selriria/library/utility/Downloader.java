package com.selriria.library.utility;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Download;
import com.selriria.library.domain.DownloadRecords;
import com.selriria.library.domain.DownloadReportType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.StatusIcon;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;
import com.selriria.library.xml.ReportTypeParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the report types (`<id>.rt`, with their icons) and records (`<id>.records`) on disk in step
 * with the versions in the server's sync data.
 */
public class Downloader {
	private static final String TAG = Downloader.class.toString();
	/**
	 * Each download is tried up to 3 times per sync before it counts as failed.
	 */
	private static final int MAX_TRIES = 3;
	/** One sync or configuration at a time in the process. */
	private static final Object LOCK = new Object();

	private Context context;

	public Downloader(Context context) {
		this.context = context;
	}

	/**
	 * The records of a report type, from disk or else the server; never null.
	 */
	public static Reports getRecords(Context context, String reportTypeId) {
		// When nothing is on disk, an empty Reports carrying the id is returned, so callers need
		// no null check.
		Reports reports = new ReportParser().getFullReportsFromDisk(context, reportTypeId);
		if (reports == null) {
			reports = new Reports();
			reports.setReportTypeId(reportTypeId);
		}
		return reports;
	}

	/**
	 * True when every report type of the sync data is on disk, with its records when it has any.
	 */
	public boolean configured(SyncData syncData) {
		if (syncData == null) {
			return false;
		}
		// With no report types the answer is true.
		for (SyncReportType srt : syncData.getSyncReportTypes().getSyncReportTypes()) {
			if (!context.getFileStreamPath(srt.getId() + ReportType.FILE_SUFFIX).exists()) {
				return false;
			}
			// Records are required only for types that have a reports version.
			if (srt.hasReportsVersion() && !context.getFileStreamPath(srt.getId() + Reports.FILE_SUFFIX).exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Downloads every report type of the sync data and its records, then saves the sync data.
	 */
	public void configure(SyncData syncData) throws Exception {
		synchronized (LOCK) {
			// The first download that throws stops the loop before the sync data is saved, so the
			// saved versions never cover files that were not fetched.
			for (SyncReportType srt : syncData.getSyncReportTypes().getSyncReportTypes()) {
				downloadReportType(srt, syncData);
				if (srt.hasReportsVersion()) {
					downloadReports(srt);
				}
			}
			Parser.saveXml(context, syncData);
		}
	}

	/**
	 * Configures again from fresh server sync data for the same user.
	 */
	public void reset(SyncData syncData) throws Exception {
		SyncData fresh = new SyncDataParser().fromServer(context, syncData.getUserId());
		if (fresh == null) {
			throw new Exception("No connectivity");
		}
		// The server may leave out the user id. The caller's id is carried over so the saved sync
		// data keeps its user.
		if (fresh.getUserId() == null) {
			fresh.setUserId(syncData.getUserId());
		}
		configure(fresh);
	}

	/**
	 * Downloads what changed on the server since the saved sync data: report types, records and
	 * the startup data (then broadcast as INTENT_NEW_STARTUP_DATA). A download that fails is tried
	 * again on the next sync. Returns a summary for the log; never throws.
	 */
	public String sync(AppOrderApplication app) {
		// Returns before taking the lock when nobody is logged in.
		StartupData startupData = app.getStartupData();
		if (startupData == null) {
			return "not logged in";
		}
		String userId = startupData.getUser();
		synchronized (LOCK) {
			try {
				// The position goes along with the request when one is known; otherwise both
				// values are null.
				LatLng latLng = app.getLatLng();
				SyncData server = new SyncDataParser().fromServer(context, userId,
						latLng == null ? null : "" + latLng.latitude, latLng == null ? null : "" + latLng.longitude);
				if (server == null) {
					return "no connectivity";
				}
				if (server.getUserId() == null) {
					server.setUserId(userId);
				}
				// When no sync data is saved, an empty one is used, which makes every type look
				// changed and queues it.
				SyncData local = new SyncDataParser().fromDisk(context, new SyncData(userId).fileName());
				if (local == null) {
					local = new SyncData(userId);
				}

				List<Download> queue = new ArrayList<Download>();
				for (SyncReportType srt : server.getSyncReportTypes().getSyncReportTypes()) {
					SyncReportType old = find(local, srt.getId());
					// TextUtils.equals treats two nulls as equal, so a type with no version on
					// either side is not queued.
					if (!TextUtils.equals(srt.getReportTypeVersion(), old.getReportTypeVersion())) {
						queue.add(new DownloadReportType(srt));
					}
					if (srt.hasReportsVersion() && !TextUtils.equals(srt.getReportsVersion(), old.getReportsVersion())) {
						queue.add(new DownloadRecords(srt));
					}
				}
				// Pending downloads are listed in the application while they run. Each one is
				// removed after its attempts, done or not.
				app.getDownloads().addAll(queue);

				int failed = 0;
				for (Download d : queue) {
					// Always found here, because the first loop added any missing entry to local.
					SyncReportType old = find(local, d.getReportType().getId());
					boolean done = false;
					for (int i = 0; i < MAX_TRIES && !done; i++) {
						try {
							d.download(context, server);
							done = true;
						} catch (Exception e) {
							// Logged and tried again until MAX_TRIES is reached.
							Log.e(TAG, "download " + d.getReportType().getId() + ": " + e);
						}
					}
					if (done) {
						d.forceRefresh(app);
						d.updateVersion(old);
					} else {
						// the server copy keeps the old version, so it is tried again next time
						d.unUpdateVersion(old);
						failed++;
					}
					app.getDownloads().remove(d);
				}

				if (!TextUtils.equals(server.getStartupVersion(), local.getStartupVersion())
						&& !newStartupData(app, startupData)) {
					// Reached only when the startup version changed and the refetch failed. The
					// old version is saved so the next sync tries again.
					server.setStartupVersion(local.getStartupVersion());
				}

				// The server sync data becomes the saved state, with failed entries set back to
				// their old versions.
				Parser.saveXml(context, server);
				// For example, "3 downloads, 1 failed".
				return String.format("%d downloads, %d failed", queue.size(), failed);
			} catch (Exception e) {
				// Anything thrown before the save leaves the saved sync data as it was, so the
				// next sync queues the same downloads again.
				Log.e(TAG, "sync: " + e);
				return "sync failed: " + e;
			}
		}
	}

	/**
	 * The saved version entry for the id, added with the "-1" defaults when there is none.
	 */
	private SyncReportType find(SyncData local, Long id) {
		for (SyncReportType srt : local.getSyncReportTypes().getSyncReportTypes()) {
			// A null id never matches, so every call with a null id adds a new entry.
			if (id != null && id.equals(srt.getId())) {
				return srt;
			}
		}
		SyncReportType srt = new SyncReportType();
		srt.setId(id);
		local.getSyncReportTypes().getSyncReportTypes().add(srt);
		return srt;
	}

	/**
	 * Fetches the user's startup data again, keeping the login that does not come from the server.
	 */
	private boolean newStartupData(AppOrderApplication app, StartupData old) {
		StartupData sd = null;
		try {
			sd = new StartupDataParser().getUserStartupDataFromServer(context, old.getUser());
		} catch (Exception e) {
			Log.e(TAG, "startup data: " + e);
		}
		if (sd == null) {
			return false;
		}
		if (sd.getUser() == null) {
			sd.setUser(old.getUser());
		}
		// Receivers must register the package name joined to "INTENT_NEW_STARTUP_DATA" with no
		// separator in between.
		sd.setUsername(old.getUsername());
		sd.setPassword(old.getPassword());
		app.setStartupData(sd);
		Parser.saveXml(context, sd);
		context.sendBroadcast(new Intent(context.getPackageName() + "INTENT_NEW_STARTUP_DATA"));
		return true;
	}

	public void downloadReportType(SyncReportType srt, SyncData syncData) throws Exception {
		// The Long id is turned into text here.
		ReportType rt = new ReportTypeParser().getReportTypeFromServer(context, srt.getId() + "", syncData.getUserId(), null);
		if (rt == null) {
			throw new Exception("Could not download report type " + srt.getId());
		}
		// Icons are fetched before the report type is saved. An icon that fails does not stop the
		// save.
		downloadIcons(rt.getDetailType());
		if (rt.getStatusIcons() != null) {
			for (StatusIcon si : rt.getStatusIcons().getStatusIcons()) {
				downloadIcon(si.getIcon());
			}
		}
		Parser.saveXml(context, rt);
	}

	public void downloadReports(SyncReportType srt) throws Exception {
		Reports reports = new ReportParser().getFullReportsFromServer(context, srt.getId() + "");
		if (reports == null) {
			throw new Exception("Could not download records of " + srt.getId());
		}
		reports.setReportTypeId(srt.getId() + "");
		// The timestamp records when the records were downloaded.
		reports.setTimestamp(System.currentTimeMillis());
		Parser.saveXml(context, reports);
	}

	private void downloadIcons(DetailType dt) {
		if (dt == null) {
			return;
		}
		downloadIcon(dt.getIconFileName());
		// Recurses through nested detail types, so every level's icon is fetched.
		for (DetailType child : dt.getDetailTypes()) {
			downloadIcons(child);
		}
	}

	/**
	 * Saves `r/icons/<name>` as icons/<name>; a failure only leaves the icon out.
	 */
	private void downloadIcon(String name) {
		if (name == null || name.trim().equals("")) {
			return;
		}
		// The app_order_url string must end with a slash, because "r/icons/" is appended directly.
		String url = String.format("%sr/icons/%s", context.getString(R.string.app_order_url), name);
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Waits at most 15 s to connect.
			con.setConnectTimeout(15000);
			InputStream in = con.getInputStream();
			FileOutputStream out = new FileOutputStream(Utilities.createFile(context, "icons", name));
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream, which ends the copy.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "icon " + url + ": " + e);
		}
	}
}
