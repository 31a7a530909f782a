/*
 * Base class for a queued upload whose progress is saved as XML in the state file uploadFileName.
 * upload() first checks the kill and pause flags, then hands the work to the subclass's
 * uploadImpl, and deletes the state file once the upload finishes. The photo helpers step through
 * photos using photoIndex. After each photo succeeds they delete the local image and save toXml()
 * again, so a later call carries on from the next photo. Subclasses supply the request itself, any
 * extra XML, the report flag and the completion intent.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Upload {
	private static final String TAG = Upload.class.toString();

	/**
	 * plusPlusFailed increases this count. Nothing in this class reads it.
	 */
	public Integer failCount = 0;
	protected static final String UPLOAD_EXT = ".upload.xml" ;

	protected String fileName;
	protected Boolean xmlUploaded = false;
	protected String desc; 
	protected String url;
	protected String userId;
	protected String packageName;
	protected String status;
	protected String reportId;
	protected Long startTime;
	/**
	 * This is the index of the next photo to send. It moves past missing files and past each
	 * successful send, and toXml saves it so that progress survives a reload.
	 */
	private Integer photoIndex = 0;
	protected List<FileUpload> photos = new ArrayList<FileUpload>();
	protected String uploadFileName;
	/**
	 * kill makes upload() drop the state file and report the upload as finished. pause makes
	 * upload() return false and leaves everything as it is.
	 */
	protected boolean kill = false;
	protected boolean pause = false;
	protected String response;
	/**
	 * This counts occurrences per key, as recorded by error().
	 */
	protected Map<String, Long> errors = new HashMap<String, Long>();

	/**
	 * startTime comes from the working report type when there is one, and otherwise from the
	 * current time. The activity's orientation is then set to SCREEN_ORIENTATION_NOSENSOR.
	 */
	public Upload(Activity activity, AppOrderApplication app) {
		super();
		packageName = activity.getPackageName();
		if (app.getWorkingReportType() == null) {
			this.startTime = new Date().getTime();
		} else {
			this.startTime = app.getWorkingReportType().getStarted();
		}
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

	}

	/**
	 * This constructor leaves startTime null. Both photo methods set it to the current time before
	 * they first use it.
	 */
	public Upload() {
		super();
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Boolean getXmlUploaded() {
		return xmlUploaded;
	}
	public void setXmlUploaded(Boolean xmlUploaded) {
		this.xmlUploaded = xmlUploaded;
	}

	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getDesc() {
		return desc;
	}
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	public void plusPlusFailed() {
		failCount ++ ;
	}

	/**
	 * A return of true means the upload is finished, either killed or successful, and the state
	 * file has been deleted. A failed delete is only logged and does not change the result. A
	 * return of false, from pause or from a failed uploadImpl, keeps the state file so the upload
	 * can run again later.
	 */
	public boolean upload(UploadService ctx) {
		if (kill) {
			if (!ctx.getFileStreamPath(uploadFileName).delete()) {
				Log.e(TAG, "Could not delete "+uploadFileName);
			}
			return true;
		} else if (pause) {
			return false;
		}
		if (!uploadImpl(ctx)) return false;
		if (!ctx.getFileStreamPath(uploadFileName).delete()) {
			Log.e(TAG, "Could not delete "+uploadFileName);
		}
		return true;
	}
	abstract public String toXmlPlus();
	abstract public boolean uploadImpl(UploadService ctx);
	abstract public boolean isReport();
	/**
	 * The root element takes the class's simple name, so an UploadPunch is written as
	 * <UploadPunch>. Values are inserted without escaping, and null strings appear as "null". The
	 * url element appears only when url is set, and the subclass's extra XML comes last.
	 */
	public String toXml() {
		StringBuilder buf = new StringBuilder();
		buf.append(String.format("<%s>", this.getClass().getSimpleName()));
		buf.append(String.format("<startTime>%d</startTime>", startTime));
		buf.append(String.format("<fileName>%s</fileName>",fileName));
		buf.append(String.format("<xmlUploaded>%b</xmlUploaded>",xmlUploaded));
		buf.append(String.format("<reportId>%s</reportId>",reportId));
		buf.append(String.format("<userId>%s</userId>",userId));
		buf.append(String.format("<desc>%s</desc>",desc));		
		buf.append(String.format("<uploadFileName>%s</uploadFileName>",uploadFileName));		
		buf.append(String.format("<photoIndex>%d</photoIndex>",photoIndex));
		buf.append(String.format("<packageName>%s</packageName>",packageName));
		buf.append(photosXml());
		if (url != null) buf.append(String.format("<url>%s</url>", url));
		buf.append(toXmlPlus());
		buf.append(String.format("</%s>", this.getClass().getSimpleName()));
		Log.d(TAG, buf.toString());
		return buf.toString();
	}

	/**
	 * startTime is repeated inside <photos>, followed by one photo element per FileUpload.
	 */
	protected String photosXml() {
		StringBuilder buf = new StringBuilder();
		buf.append("<photos>");
		buf.append(String.format("<startTime>%d</startTime>", this.startTime));
		for (FileUpload fu: photos) {
			buf.append(fu.toXml("photo"));
		}
		buf.append("</photos>");
		return buf.toString();
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public void setKill(boolean b) {
		this.kill = b;
	}

	public boolean getPause() {
		return this.pause;
	}

	public abstract Intent notifyActivity();

	public void setPause(boolean b) {
		this.pause = b;

	}
	/**
	 * Image i is paired with note i, so getImageNotes needs at least as many entries as getImages.
	 * Every photo added here gets the wrapper's detail type id.
	 */
	protected void addPhotos(ImageHolder il) {
		int i=0;
		for (String fn: il.getImages()) {
			FileUpload fu = new FileUpload();
			fu.setFileName(fn);
			fu.setDetailTypeId(il.getWrapper().getDetailType().getId().toString());
			fu.setDescription(il.getImageNotes().get(i));
			photos.add(fu);
			i++;
		}
	}

	/**
	 * Each pair gives the two size arguments passed to createScaledImage. The first number also
	 * goes into the object key: for example, base name "abc" and 640 give "abc.640.jpg".
	 */
	private int[][] SIZES = new int[][]{ {640, 50}, {128, 100}, {90, 100}};

	/**
	 * The client is built from credentials held in string resources. Each photo is uploaded under
	 * a fresh UUID. If an upload fails, photoIndex stays where it is, so the next call retries the
	 * same photo. Any exception makes the method return false.
	 */
	protected boolean uploadPhotosS3(UploadService ctx) {
		try {

			AmazonS3Client s3Client = new AmazonS3Client(
					new BasicAWSCredentials(
							ctx.getString(R.string.S3_ACCESS_KEY_ID), ctx
							.getString(R.string.S3_SECRET_KEY)));

			if (startTime == null) {
				startTime = new Date().getTime();
			}
			while (photoIndex < photos.size()) {
				FileUpload fu = photos.get(photoIndex);
				File f = ctx.getFileStreamPath(fu.getFileName());

				if (!f.exists()) {
					Log.e(TAG, fu.getFileName() + " is missing");
					photoIndex++;
					continue;
				}
				// A retry also gets a new UUID, so the copies already stored from an earlier
				// partial attempt are not reused.
				String baseName = String.valueOf(UUID.randomUUID());
				if (!upLoadPhotoS3(ctx, ctx.getString(R.string.S3_BUCKET_NAME),
						baseName, f, s3Client))
					return false;
				photoIndex++;
				if (!ctx.getFileStreamPath(fu.getFileName()).delete()) {
					Log.e(TAG, "Could not delete " + fu.getFileName());
				}

				// s3id is set before the state is saved, so the saved XML records where the photo
				// went.
				fu.setS3id(baseName);
				Uploader.saveXml(ctx, this.toXml(),
						null, this.uploadFileName);
			}
			return true;
		}
		catch (Exception e) {
			Log.e(TAG, e.getStackTrace().toString());
			return false;
		}	
	}

	/**
	 * The original image goes first as name.jpg, then the three scaled copies in SIZES order. The
	 * method stops at the first failed put. Each scaled file is deleted after its upload, and the
	 * result of that delete is logged.
	 */
	private boolean upLoadPhotoS3(UploadService ctx, String bucketName, String name, File f, AmazonS3Client s3Client) {		
		if (!upLoadPhotoS3_(bucketName, String.format("%s.jpg", name),f,s3Client)) return false;

		for (int[] size: SIZES) {
			File scaled = Utilities.createScaledImage(ctx, f, size[0], size[1]); 
			if (!upLoadPhotoS3_(bucketName, String.format("%s.%d.jpg",name, size[0]), scaled, s3Client)) return false;
			Log.i(TAG, ""+scaled.delete());
		}
		return true;
	}
	/**
	 * Any exception from building or sending the request is printed and reported as false.
	 */
	private boolean upLoadPhotoS3_(String bucketName, String name, File f,
			AmazonS3Client s3Client) {
		try {
			PutObjectRequest por = new PutObjectRequest(bucketName, name, f);
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType("image/jpeg");
			por.setMetadata(metadata);
			s3Client.putObject(por);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * For each photo that is present, this posts one multipart request carrying the user, report,
	 * detail type and startTime. An encoded note is added only when encode returns non-null. The
	 * final index gets last=true: with 3 photos, that happens when photoIndex is 2. If the last
	 * photo is missing, no request carries last=true.
	 */
	protected boolean uploadPhotos(UploadService ctx) {
		if (startTime == null) {
			startTime = new Date().getTime();
		}
		while (photoIndex < photos.size()) {
			FileUpload fu = photos.get(photoIndex);
			if (!ctx.getFileStreamPath(fu.getFileName()).exists()) {
				Log.e(TAG, fu.getFileName()+" is missing");
				this.photoIndex++;
				continue;
			}
			String url = String.format("%sphone/photo?userId=%s&dt=2&reportId=%s&detailId=%s&time=%d",
					ctx.getString(R.string.app_order_url),userId, reportId, fu.getDetailTypeId(), startTime);
			String note =Utilities.encode(fu.getDescription()); 
			if (note != null) url += "&note=" + note;
			if ((photoIndex+1) == photos.size()) {
				url += "&last=true";
			}

			String res = Uploader.multiPartUpload(ctx, fu.getFileName(), url, this);
			// A null response counts as failure. photoIndex is left unchanged, so this photo is
			// sent again on the next call.
			if (res == null) return false;
			photoIndex++;
			if (!ctx.getFileStreamPath(fu.getFileName()).delete()) {
				Log.e(TAG, "Could not delete "+fu.getFileName());
			}
			Uploader.saveXml(ctx, this.toXml(), null, this.uploadFileName);
		}
		return true;
	}

	public List<FileUpload> getPhotos() {
		return photos;
	}

	public Integer getPhotoIndex() {
		return photoIndex;
	}

	public Map<String, Long> getErrors() {
		return errors;
	}

	// inserts the photo xml block before the trailing block
	protected void appendPhotoInfo(UploadService ctx, String tail) {
		File f = ctx.getFileStreamPath(fileName);
		String src = Utilities.readFileOrNull(f.getPath());
		if (src == null || tail == null || tail.trim().length() < 1) return;
		// head is the file minus its final tail.length() characters, so the file has to end with
		// tail. For example, a 100-character file with tail "</report>" keeps the first 91
		// characters.
		String head = src.substring(0, src == null || tail == null ? null : (src.length() - tail.length()));
		StringBuilder buf = new StringBuilder();
		buf.append(head);
		buf.append(photosXml());
		buf.append(tail);
		Log.i(TAG, buf.toString());
		Utilities.writeStringToFile(f, buf.toString());

	};
	/**
	 * The first call for a key stores 1, and each later call adds 1. Calling error("net") twice
	 * leaves 2.
	 */
	public void error(String key) {
		if (errors.containsKey(key)) {
			errors.put(key, errors.get(key)+1);
		} else {
			errors.put(key, 1L);
		}
	}

}
