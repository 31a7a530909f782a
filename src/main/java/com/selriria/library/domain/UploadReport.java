/*
 * Queues a finished report for background upload and then performs that upload in resumable steps.
 * The constructor snapshots the working report into a report XML file. It also queues the report's
 * photos and recorded audio clips, and saves its own state under a timestamped upload file name.
 * Later, uploadImpl posts the report XML, then each audio clip, then the photos (through S3 first
 * when enabled), saving state after each finished step so that a failed run can resume where it
 * stopped. The report id returned by the XML post is used by the audio uploads and by
 * notifyActivity. A static upload method sends a report in one blocking call outside the queue.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.ReportResponseParser;

import java.util.ArrayList;
import java.util.List;

public class UploadReport extends Upload {
	private static final String TAG = UploadReport.class.toString();
	private static final int MAX_YOUTUBE_RETRIES = 3;


	/**
	 * Audio clips still to send, in order; audioFilesIndex is the position of the next clip, so
	 * entries before it are already uploaded.
	 */
	private List<FileUpload> audioFiles = new ArrayList<FileUpload>();
	private Integer audioFilesIndex = 0;

	private int youTubeRetryCnt = 0;
	protected String reportType;
	protected String reportName;

	private Boolean s3Enabled;
	private String appName;

	public UploadReport() {};

	public UploadReport(Activity activity, AppOrderApplication ao) {
		super(activity, ao);
		// Concatenating with an empty string turns the id into text, the form later written into
		// the saved state and the completion intent.
		this.reportType = "" + ao.getWorkingReportType().getReportType(activity).getId();
		this.reportName = ao.getWorkingReportType().getReport() == null ? null : ao.getWorkingReportType().getReport().getCounter();
		ao.getWorkingReportType().saveLast(activity);
		String xml = ao.getWorkingReportType().toXML(activity);
		Log.d(TAG,xml);
		// The returned name of the saved report XML is kept in fileName; uploadXml posts that file
		// and deletes it once the server accepts it.
		fileName = Uploader.saveXml(activity, xml, ".report.xml", null);
		userId = ao.getStartupData().getUser();
		//s3MediaEnabled
		// indicate if we should upload media to S3
		s3Enabled = ao.getStartupData().getS3enabled();

		//appName
		appName = activity.getString(R.string.app_name);

		// this is async - need to queue the photos and audio clips
		List<ImageHolder> ih = ao.getWorkingReportType().getDetails().findPhotos();
		for (ImageHolder img: ih) {
			this.addPhotos(img);
		}

		List<AudioRecorder> ar = ao.getWorkingReportType().getDetails().findAudio();
		// Clips with no recorded file are skipped; each kept clip stores its detail type id, and
		// its length in seconds as the description, which uploadAudio sends as the seconds
		// parameter.
		for (AudioRecorder rec:ar) {
			if (rec.getAudioFile() == null) {
				continue;
			}
			FileUpload f = new FileUpload();
			f.setFileName(rec.getAudioFile());
			f.setDetailTypeId(rec.getDetailType().getId().toString());
			f.setDescription("" + rec.getSeconds());
			audioFiles.add(f);
		}
		desc = ao.getReportType().getReportName();
		// The millisecond timestamp gives each queued upload its own state file name; every later
		// progress save overwrites this same file.
		uploadFileName = System.currentTimeMillis() + UPLOAD_EXT;
		String upload = toXml();

		Log.d(TAG,"saved upload:");
		Log.d(TAG,upload);

		// Saving the state here is what keeps the queued upload available until the service runs
		// it.
		Uploader.saveXml(activity, upload, null, uploadFileName);

		Log.i(TAG,"saved away report " + uploadFileName + " for uploading");
	}

	/**
	 * Returns true only when the XML, audio and photos have all gone up; false leaves the
	 * remaining steps for a later call. A pause flag on the first queued upload stops the run
	 * before anything is sent.
	 */
	@Override
	public boolean uploadImpl(UploadService service) {
		AppOrderApplication ao = (AppOrderApplication) service.getApplication();
		if (ao.getUploads().getUploads().get(0).getPause()) {
			return false;
		}
		
		// make sure we have a user id
		if (userId == null || userId.equals("null")) {
			userId = ao.getStartupData().getUser();
		}

		boolean photosUploadedToS3 = false;
		// S3 is tried only while photos remain unsent; an exception is logged and treated like a
		// failed S3 attempt, which falls back to the regular photo upload below.
		if (s3Enabled && getPhotoIndex() < photos.size()) {
			try {
				photosUploadedToS3 = uploadPhotosS3(service);
				if (!photosUploadedToS3) {
					Log.e(TAG, "S3 photo upload failed, will try regular photo upload. ");
				}
			}
			catch (Exception e) {
				Log.e(TAG,"Error uploading photo to S3: " + e.getStackTrace().toString());
			}
			
			// if photos upload by S3, need to update xml to include photo ids
			if (photosUploadedToS3) {
				// need to update xml file with the information from S3
				appendPhotoInfo(service, "</Report>");
			}
		}
		
		// The XML goes first because its response supplies the reportId that the audio URLs carry;
		// once xmlUploaded is set, later calls skip this step.
		if (!xmlUploaded ) {
			if (!uploadXml(service)) {
				return false;
			}
		}
		
		if (!uploadAudio(service)) {
			return false;
		}
		
		// if not enabled for S3, or if s3 was not successful, we have to do non-S3 photo upload
		if (!(s3Enabled && photosUploadedToS3)) {
			if (!uploadPhotos(service)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Posts the report XML with the carrier name URL-encoded as a query value. A status of "1"
	 * records the server's report id and message, deletes the local XML, re-saves state and maps
	 * the report uuid to its id; any other parsed reply records an error, while a null transfer
	 * result just returns false.
	 */
	private boolean uploadXml(UploadService service) {

		TelephonyManager manager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		
		String uploadUrl = String.format("%sphone/report?userid=%s&app=%s&dt=2&carrier=%s",
				service.getString(R.string.app_order_url), userId, service.getString(R.string.app_id), Utilities.encode(carrierName));
		String upload = Uploader.multiPartUpload(service,fileName, uploadUrl, this);

		if (upload != null) {
			ReportResponseParser p = new ReportResponseParser();
			ReportResponse res = p.getReportResponseFromString(upload);

			if (res != null && res.getStatus() != null && res.getStatus().equals("1")) {
				reportId = res.getReportId();
				reportName = res.getMessage();
				xmlUploaded = true;
				if (!service.getFileStreamPath(fileName).delete()) {
					Log.e(TAG,"Could not delete " + fileName);
				}
				Uploader.saveXml(service,toXml(),null, uploadFileName);

				updateIds(res, service);

			}
			else {
				error(res != null && res.getMessage() != null ? res.getMessage() :  "NO RESPONSE");
			}
		}
		return xmlUploaded;
	}

	private boolean uploadAudio(UploadService service) {
		// Resumes from audioFilesIndex; the first failed transfer returns false with the index
		// unchanged, so with three clips and a failure on the second, the index stays 1 and the
		// next call starts at that clip.
		while (audioFilesIndex < audioFiles.size()) {
			FileUpload fu = audioFiles.get(audioFilesIndex);
			String uploadUrl = String.format("%sphone/audio?userid=%s&app=%s&dt=2&reportId=%s&detailId=%s&seconds=%s",service.getString(R.string.app_order_url), userId, service.getString(R.string.app_id), reportId, fu.getDetailTypeId(), fu.getDescription());
			String upload = Uploader.multiPartUpload(service,fu.getFileName(),uploadUrl,this);
			if (upload == null) {
				return false;
			}
			// The index moves past the clip and the state is saved before the loop continues, so a
			// clip already sent is not sent again after a restart.
			audioFilesIndex++;

			if (!service.getFileStreamPath(fu.getFileName()).delete()) {
				Log.e(TAG,"Could not delete " + fu.getFileName());
			}
			Uploader.saveXml(service,toXml(),null, uploadFileName);
		}
		return true;
	}

	/**
	 * Records the server's report id against the report's uuid in the application-wide map;
	 * replies without a uuid are only logged.
	 */
	void updateIds(ReportResponse res, UploadService service) {
		Log.i(TAG, res.getUuid() + ", " + res.getReportId() );
		if (res.getUuid() == null) return;
		AppOrderApplication ao = (AppOrderApplication) service.getApplication();
		ao.getUuidToId().put(res.getUuid(), res.getReportId());
	}

	/**
	 * Supplies the report-specific part of the saved state: the audio list, the resume index, the
	 * name, type, S3 flag and app name. String.format writes a null reportName or reportType as
	 * the text "null".
	 */
	@Override
	public String toXmlPlus() {
		StringBuilder b = new StringBuilder();
		b.append("<audioFiles>");
		for (FileUpload fu : audioFiles) {
			b.append(fu.toXml("audioFile"));
		}
		b.append("</audioFiles>");
		b.append(String.format("<audioFilesIndex>%d</audioFilesIndex>", audioFilesIndex));
		b.append(String.format("<reportName>%s</reportName>", reportName));
		b.append(String.format("<reportType>%s</reportType>", reportType));
		
		Utilities.makeElement(b, "s3Enabled", s3Enabled);
		Utilities.makeElement(b, "appName", appName);
		
		return b.toString();
	}

	/**
	 * Returns null until the XML post has produced a reportId; after that the broadcast carries
	 * the report type, the server's message as msg, and the id.
	 */
	@Override
	public Intent notifyActivity() {
		if (reportId == null) {
			return null;
		}
		Intent i = new Intent();
		i.setAction("com.selriria.intent.UPLOAD_COMPLETE");
		i.putExtra("reportType", reportType);
		i.putExtra("msg", reportName);
		i.putExtra("reportId", reportId);
		Log.i("broadcast out", reportId);
		return i;
	}

	@Override
	public boolean isReport() {
		return true;
	}

	/**
	 * Posts only the report XML in one blocking call, with no saved state, and returns the
	 * server's report id, or null on a failed transfer or a status other than "1". The temporary
	 * XML file is deleted only on success.
	 */
	public static String upload(Context context, WorkingReportType wt, String userId) {
		String xml = wt.toXML(context);
		String fn = Uploader.saveXml(context, xml, ".report.xml", null);
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		
		String uploadUrl = String.format("%sphone/report?userid=%s&app=%s&dt=2&carrier=%s",
				context.getString(R.string.app_order_url), userId, context.getString(R.string.app_id), Utilities.encode(carrierName));
		String upload = Uploader.multiPartUpload(context,fn, uploadUrl);
    	String id = null;
		if (upload != null) {
			ReportResponseParser p = new ReportResponseParser();
			ReportResponse res = p.getReportResponseFromString(upload);

			if (res != null && res.getStatus() != null && res.getStatus().equals("1")) {
				id = res.getReportId();
				if (!context.getFileStreamPath(fn).delete()) {
					Log.e(TAG,"Could not delete " + fn);
				}
			}
			else if (res != null && res.getMessage() != null) {
				res.getMessage();
			}
		}
    	
    	return id;
	}

}
