/*
 * Holds one report as built on the device or read from disk: identity, type, location, reporter, a
 * tree of details, photos, date details and links to a parent or owning report. getMainPhotoUrl
 * resolves the main image from one of three sources in a fixed order; S3 keys are signed through
 * the AWS SDK and cached on the instance for fifteen minutes per size. toXML writes the fields
 * into a report element. saveLast passes the report to Parser, and getLast reads a file named from
 * the report type plus a fixed suffix, the same name that fileName returns. Detail lookups search
 * the top-level details in list order and stop at the first match.
 */
package com.selriria.library.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Report implements ToXml, HasId {
    /**********************************************************************
     * Suffix for the file in which the last Report
     * created for this form is saved.
     *********************************************************************/
    public static final String LAST_REPORT_FILE_SUFFIX = ".last_report";

    private static final String TAG = Report.class.toString();
	private String id;
	private String reportType;
	private String counter;
	private String type;
	/**
	 * Stays null until set, and toXML does not write it.
	 */
	private Long typeId;
	private String address;
	private String addressCopyFrom;
	private String latitude;
	private String longitude;
	private String priority;
	private String mainPhoto;
	private String mainPhotoS3;
	private String mainPhotoYt;
	private String createdById;
	
	Drawable drawable;
	/**
	 * Image kept in memory; hasMainPhotoLocal tests the mainPhoto string, not this drawable.
	 */
	private Drawable mainPhotoLocal;
	/**
	 * Cache of the last signed main-photo URL, the size it was made for, and its expiry in epoch
	 * milliseconds.
	 */
	private String mainPhotoUrl;
	private int mainPhotoUrlSize;
	private long mainPhotoUrlExpires;
	
	private String status;
	private String reporterName;
	private String reporterEmail;
	private String reporterPhone;
	private List<Detail> details = new ArrayList<Detail>();
	private List<Photo> photos = new ArrayList<Photo>();
	private String dateCreated;
	/**
	 * activities and reports have no initial value, so their getters return null until they are
	 * set; details, photos and dateDetails start as empty lists.
	 */
	private List<DateDetail> activities;
	private List<Report> reports;
	private String parentId;
	private String parentType;
	private String parentName;
	private List<DateDetail> dateDetails = new ArrayList<DateDetail>();
	private String raw_counter;
	private String city;
	private String state;
	private boolean stale = false;
	private boolean proceedWithWarning = false;
	/**
	 * There is no setter. Callers fill this list through the one returned by getPolygonPoints, and
	 * toXML writes each point exactly as stored.
	 */
	private List<String> polygonPoints = new ArrayList<String>();
	private String dateCreatedTz;
	/**
	 * getDetailText maps indexes 0 to 3 onto detail1 to detail4.
	 */
	private String detail1;
	private String detail2;
	private String detail3;
	private String detail4;
	private String detail5;
    private String statusIcon;
    private String owningReport;

	
	private DetailTypeWrapper detailWrappers;
	private String uuid;
	private String owningReportUuid;
    private String assignedToId;

    public Report() {}

    public Report(String reportId) {
		this.id = reportId;
	}
	
	@Override
	public String getId() {
		return id;
	}
	public void setId(String reportId) {
		this.id = reportId;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public String getCounter() {
		return counter;
	}
	public void setCounter(String counter) {
		this.counter = counter;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

    public String getAddress() {
    	// Cleans the address on every read and stores the cleaned value back, so the field ends up
    	// cleaned even when it was assigned some other way.
    	address = Address.removeUnprintableCharacters(address);
         return address;
     }
	public void setAddress(String address) {
		// The raw value is logged before it is cleaned, so the log shows any unprintable
		// characters as they arrived.
		Log.i(TAG, "" + address);
        this.address = Address.removeUnprintableCharacters(address);
	}
	public String getAddressCopyFrom() {
		return addressCopyFrom;
	}

	public void setAddressCopyFrom(String addressCopyFrom) {
		this.addressCopyFrom = addressCopyFrom;
	}

	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getMainPhoto() {
		return mainPhoto;
	}
	public void setMainPhoto(String mainPhoto) {
		this.mainPhoto = mainPhoto;
	}
	public String getMainPhotoS3() {
		return mainPhotoS3;
	}
	public void setMainPhotoS3(String mainPhotoS3) {
		this.mainPhotoS3 = mainPhotoS3;
	}
	public String getMainPhotoYt() {
		return mainPhotoYt;
	}
	public void setMainPhotoYt(String mainPhotoYt) {
		this.mainPhotoYt = mainPhotoYt;
	}
	/**
	 * True when any one of the three keys holds non-blank text; whitespace-only keys count as
	 * absent.
	 */
	public boolean hasMainPhoto() {
		return hasMainPhotoLocal() || hasMainPhotoS3() || hasMainPhotoYt();
	}
	public boolean hasMainPhotoLocal() {
		return (mainPhoto != null && !mainPhoto.trim().equals(""));
	}
	public boolean hasMainPhotoS3() {
		return (mainPhotoS3 != null && !mainPhotoS3.trim().equals(""));
	}
	public boolean hasMainPhotoYt() {
		return (mainPhotoYt != null && !mainPhotoYt.trim().equals(""));
	}
	public String getMainPhotoUrl(Context context, int size)
	{
		// Priority is S3, then a YouTube id, then a local name, and null when none is set. For
		// example, a report with both mainPhotoS3 and mainPhoto set returns the signed S3 URL.
		if (hasMainPhotoS3()) {
			return getMainS3PhotoUrl(context, size);
		} else if (hasMainPhotoYt()) {
			return getMainLocalYtPhotoUrl(context, size);
		} else if (hasMainPhotoLocal()) {
			return getMainLocalPhotoUrl(context, size);
		}
		return null;
	}
	private String getMainLocalYtPhotoUrl(Context context, int size)
	{
		// Uses YouTube's public thumbnail host: sizes up to 90 pick image 3, and larger sizes pick
		// image 0. For example, 90 gives "3.jpg" and 91 gives "0.jpg".
		return String.format("http://img.youtube.com/vi/%s/%d.jpg", mainPhotoYt, size <= 90 ? 3 : 0);
	}
	private String getMainLocalPhotoUrl(Context context, int size)
	{
		if (mainPhoto == null)
			return null;
		// Example: mainPhoto "77" with size 300 ends in "r/documents/77.300.jpg"; a size of 0 or
		// less drops the size part.
		if (size > 0)
			return String.format("%sr/documents/%s.%d.jpg", context.getString(R.string.app_order_url), mainPhoto, size);
		return String.format("%sr/documents/%s.jpg", context.getString(R.string.app_order_url), mainPhoto);
	}
	/**
	 * Same caching as the photo URL: the cached URL is reused for the same size until it expires
	 * after 15 minutes.
	 */
	private String getMainS3PhotoUrl(Context context, int size)
	{
		// A cache hit needs a stored URL, the same size and a current time before the stored
		// expiry; any miss re-signs the URL and overwrites all three fields.
		if (mainPhotoUrl != null && mainPhotoUrlSize == size && System.currentTimeMillis() < mainPhotoUrlExpires)
			return mainPhotoUrl;
		AmazonS3Client s3;
		AWSCredentials credentials = new BasicAWSCredentials(
		        context.getString(R.string.S3_ACCESS_KEY_ID),
		        context.getString(R.string.S3_SECRET_KEY));
		s3 = new AmazonS3Client(credentials);
		
		// Example: key "xyz" with size 120 gives "xyz.120.jpg"; a size of 0 or less gives
		// "xyz.jpg".
		String photoName = mainPhotoS3 + ".jpg";
		if (size > 0)
			photoName = String.format("%s.%d.jpg", mainPhotoS3, size);

		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/jpeg");
		GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest(
				context.getString(R.string.S3_BUCKET_NAME), photoName);
		mainPhotoUrlSize = size;
		// Fifteen minutes is 60 * 15 * 1000 = 900000 ms from now; the same instant goes on the
		// signed request.
		mainPhotoUrlExpires = System.currentTimeMillis() + 60 * 15 * 1000;
		presignedUrlRequest.setExpiration(new Date(mainPhotoUrlExpires));
		presignedUrlRequest.setResponseHeaders(override);
		mainPhotoUrl = s3.generatePresignedUrl(presignedUrlRequest).toExternalForm();
		return mainPhotoUrl;
	}
	public String getStatus() {
		// A null status is replaced by an empty string and stored, so callers can compare it
		// without a null check.
		if (status == null)
			status = "";
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getReporterName() {
		return reporterName;
	}
	public void setReporterName(String reporterName) {
		this.reporterName = reporterName;
	}
	public String getReporterPhone() {
		return reporterPhone;
	}
	public void setReporterPhone(String reporterPhone) {
		this.reporterPhone = reporterPhone;
	}
	public String getReporterEmail() {
		return reporterEmail;
	}
	public void setReporterEmail(String reporterEmail) {
		this.reporterEmail = reporterEmail;
	}
	public List<Detail> getDetails() {
		return details;
	}
	public void setDetails(List<Detail> details) {
		this.details = details;
	}
	public String getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}
	/**
	 * Photos with no detail type id are shared and returned for every typeId; the rest are
	 * returned only on an exact match. Each call builds a new list, so adding to the result does
	 * not change the report's photos.
	 */
	public List<Photo> getPhotos(String typeId) {
		List<Photo> specificTypePhotos = new ArrayList<Photo>();
		for (Photo photo : photos) {
			if (photo.getDetailTypeId() == null || photo.getDetailTypeId().equals(typeId))
				specificTypePhotos.add(photo);
		}
		return specificTypePhotos;
	}
	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}
	public List<DateDetail> getDateDetails() {
		return dateDetails;
	}
	public void setDateDetails(List<DateDetail> dateDetails) {
		this.dateDetails = dateDetails;
	}
	public Long getTypeId() {
		return typeId;
	}
	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}
	public Drawable getMainPhotoLocal() {
		return mainPhotoLocal;
	}
	public void setMainPhotoLocal(Drawable drawable) {
		this.mainPhotoLocal = drawable;
	}
	public List<DateDetail> getActivities() {
		return activities;
	}
	public void setActivities(List<DateDetail> activities) {
		this.activities = activities;
	}
	public List<Report> getReports() {
		return reports;
	}
	public void setReports(List<Report> reports) {
		this.reports = reports;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getParentType() {
		return parentType;
	}
	public void setParentType(String parentType) {
		this.parentType = parentType;
	}
	public String getParentName() {
		return parentName;
	}
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	public boolean isStale() {
		return stale;
	}
	public void setStale(boolean stale) {
		this.stale = stale;
	}
	public boolean isProceedWithWarning() {
		return proceedWithWarning;
	}
	public void setProceedWithWarning(boolean proceedWithWarning) {
		this.proceedWithWarning = proceedWithWarning;
	}
	public List<String> getPolygonPoints() {
		return polygonPoints;
	}
	public String getCreatedById() {
		return createdById;
	}
	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}
	public String getRaw_counter() {
		return raw_counter;
	}
	public void setRaw_counter(String raw_counter) {
		this.raw_counter = raw_counter;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getDateCreatedTz() {
		return dateCreatedTz;
	}
	public void setDateCreatedTz(String dateCreatedTz) {
		this.dateCreatedTz = dateCreatedTz;
	}
	/**
	 * Any index outside 0 to 3 returns null.
	 */
	public String getDetailText(int i) {
		switch(i)
		{
		case 0:
			return detail1;
		case 1:
			return detail2;
		case 2:
			return detail3;
		case 3:
			return detail4;
		}
		return null;
	}
	/**
	 * True as soon as one date detail's date is at or before the current time; an empty list gives
	 * false.
	 */
	public boolean due() {
		boolean flag = false;
		Date now = new Date();
		for (DateDetail due : dateDetails)
		{
			Date previousDate = null;
			try {
				previousDate = Utilities.SDF.parse(due.getDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The equals test also counts a date that matches the current moment to the
			// millisecond.
			if (previousDate != null && (previousDate.before(now) || previousDate.equals(now))) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Returns the first date detail with an equal id, or null when none matches.
	 */
	public DateDetail getDateDetail(String id) {
		DateDetail dateDetail = null;
		for (DateDetail dd : dateDetails) {
			if (dd.getId().equals(id)) {
				dateDetail = dd;
				break;
			}
		}
		return dateDetail;
	}

	public DetailTypeWrapper getDetailWrappers() {
		return detailWrappers;
	}

	public void setDetailWrappers(DetailTypeWrapper detailWrappers) {
		this.detailWrappers = detailWrappers;
	}

    public void setStatusIcon(String statusIcon) {
        this.statusIcon = statusIcon;
    }

    public String getStatusIcon(){
        return this.statusIcon;
    }

    public String getOwningReport() {
        return owningReport;
    }

    public void setOwningReport(String owningReport) {
        this.owningReport = owningReport;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid(){
        return this.uuid;
    }

    public void setOwningReportUuid(String uuid){
        this.owningReportUuid = uuid;
    }

    public String getOwningReportUuid(){
        return this.owningReportUuid;
    }

    public void setAssignedToId(String id){
        this.assignedToId = id;
    }

    public String getAssignedToId(){
        return this.assignedToId;
    }


    @Override
	public String toString() {
		// A report is shown by its counter, which may be null when none was set.
		return counter;
	}

	/**
	 * Each top-level detail searches itself through Detail.findDetail; the first non-null result
	 * wins, and an empty list gives null.
	 */
	public Detail findDetail(String detailId) {
		Detail detail = null;
		for (Detail detail2 : details) {
			detail = detail2.findDetail(detailId);
			if (detail != null)
				break;
		}
		return detail;
	}
	/**
	 * Same walk as findDetail, but each detail is asked for a detail that refers to detailId.
	 */
	public Detail findRefersTo(String detailId) {
		Detail detail = null;
		for (Detail detail2 : details) {
			detail = detail2.findRefersTo(detailId);
			if (detail != null)
				break;
		}
		return detail;
	}

	/**
	 * Parser.saveXml receives the report as a ToXml, which exposes both toXML and fileName.
	 */
	public void saveLast(Context context) {
		Parser.saveXml(context, this);
	}

	/**
	 * The reportType must match the one used when saving. For example, "inspection" reads
	 * "inspection.last_report".
	 */
	public static Report getLast(Context context, String reportType) {
		ReportParser parser = new ReportParser();
		return parser.getReportFromDisk(context, reportType + LAST_REPORT_FILE_SUFFIX);
	}

	@Override
	public String fileName() {
		// Concatenation turns a null reportType into "null.last_report".
		return reportType + LAST_REPORT_FILE_SUFFIX;
	}

	public String getDetail1() {
		return detail1;
	}
	public void setDetail1(String detail1) {
		this.detail1 = detail1;
	}
	public String getDetail2() {
		return detail2;
	}
	public void setDetail2(String detail2) {
		this.detail2 = detail2;
	}
	public String getDetail3() {
		return detail3;
	}
	public void setDetail3(String detail3) {
		this.detail3 = detail3;
	}
	public String getDetail4() {
		return detail4;
	}
	public void setDetail4(String detail4) {
		this.detail4 = detail4;
	}
	public String getDetail5() {
		return detail5;
	}
	public void setDetail5(String detail5) {
		this.detail5 = detail5;
	}

	@Override
	public String toXML()
	{
		StringBuilder builder = new StringBuilder();
        // The id is written as a single-quoted attribute only when it is set; otherwise a bare
        // report tag starts the element.
        if (id != null) {
			builder.append(String.format("<report id='%s'>", id));
		} else {
			builder.append("<report>");
		}
		if (uuid != null) {
			builder.append(String.format("<uuid>%s</uuid>", uuid));
		}
		if (reportType != null) {
			builder.append(String.format("<reportType>%s</reportType>", reportType));
		}
		if (owningReport != null) {
			builder.append(String.format("<owningReport>%s</owningReport>", owningReport));
		}
		if (owningReportUuid != null) {
			builder.append(String.format("<owningReportUuid>%s</owningReportUuid>", owningReportUuid));
		}
		if (counter != null) {
			// The counter, address and type are wrapped in CDATA, so markup characters in their
			// text stay literal.
			builder.append(String.format("<counter><![CDATA[%s]]></counter>", counter));
		}
		if (address != null) {
			builder.append(String.format("<address><![CDATA[%s]]></address>", address));
		}
        // The remaining optional text fields are written through Utilities.makeElement with their
        // element names.
        Utilities.makeElement(builder, "latitude", latitude);
        Utilities.makeElement(builder, "longitude", longitude);
        Utilities.makeElement(builder, "addressCopyFrom", addressCopyFrom);
		if (type != null) {
			builder.append(String.format("<type><![CDATA[%s]]></type>", type));
		}
        Utilities.makeElement(builder, "assignedToId", assignedToId);
		Utilities.makeElement(builder, "mainPhoto", mainPhoto);
		Utilities.makeElement(builder, "mainPhotoS3", mainPhotoS3);
		Utilities.makeElement(builder, "mainPhotoYt", mainPhotoYt);

		// The details element is always written, even when the list is empty, and each detail
		// serializes itself in list order.
		builder.append("<details>");
		for (Detail detail : details)
			builder.append(detail.toXml());
		builder.append("</details>");
		
		// The polygonPoints element is left out when there are no points.
		if (polygonPoints.size() > 0) {
			builder.append("<polygonPoints>");
			for (String polygonPoint : polygonPoints) {
				builder.append("<polygonPoint>");
				builder.append(polygonPoint);
				builder.append("</polygonPoint>");
			}
			builder.append("</polygonPoints>");
		}

		builder.append("</report>");
		return builder.toString();
	}
}
