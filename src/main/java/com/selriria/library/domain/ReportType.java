/*
 * Holds the configuration of one report type as mutable bean properties and turns it into XML
 * stored under a file name built from its id. The properties cover identity and ownership, photo
 * settings, messages, place restriction, screen colors and list loading options. toXML walks the
 * fields in a fixed order and writes most of them only when they are non-null. It then appends the
 * XML of the nested detail type, sub report types, task types, users and status icons. Several
 * getters derive their result instead of returning the raw field, and findDetailType needs
 * detailType to be set before it is called.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;

public class ReportType implements ToXml {
	/**
	 * Appended to the id by fileName, so id 42 gives the file name "42.rt".
	 */
	public static final String FILE_SUFFIX = ".rt";
	public static final String LARGE_PHOTO = "Large Photo";
	public static final String SMALL_PHOTO = "Small Photo";
	/**
	 * Written as the id attribute of the root element and used as the file name stem; stays null
	 * until setId is called.
	 */
	private Long id = null;
	private String parentId = null;
	/**
	 * Defaults to "report"; ReportTypes filters on it and getTypeName capitalizes it.
	 */
	private String type = "report";
	private String owner_ = null;
	private Long userid;
	private String name;
	private String reportVersion;
	private Boolean userPhotoSettings;
	private Integer qtyPhotos;
	private Integer photoQuality;
	private Integer photoSize;
	private Boolean numbered;
	@Deprecated
	private Boolean wizard;
	private String reportName;
	private String startupMessage;
	private String reviewMessage;
	private String cityUrl;
	private String companyUrl;
	private String placeRestriction;
	private String place;
	/**
	 * latitude and longitude are primitives that start at 0.0, and toXML does not write either of
	 * them.
	 */
	private double latitude;
	private double longitude;
	private DetailType detailType;
	/**
	 * Because this defaults to false rather than null, toXML writes a mayCreate element unless it
	 * is explicitly set to null; ReportTypes.getReportTypes reads it when filtering.
	 */
	private Boolean mayCreate = false;
	private Boolean useNativeCamera;
	private Boolean referenced = false;
	private String sync;
	private String submitMessage;
	private Boolean assignable;
	private Boolean performable;
	/**
	 * timeStamp and fastPhotos default to false, so like mayCreate they appear in the XML unless
	 * set to null.
	 */
	private Boolean timeStamp = false;
	private Boolean fastPhotos = false;
	/**
	 * The colors are six-character strings with no leading '#'; these defaults reach the XML
	 * unless replaced.
	 */
	private String navBarColor = "669963";
	private String backgroundColor = "FFFFFF";
	private String buttonColor = "606060";
	private String buttonBorderColor = "000000";
	/**
	 * Default border width of 2, passed to Utilities.makeElement in toXML.
	 */
	private Integer buttonBorderWidth = 2;
	private String saveCloseActivity = null;
	private String photoNoteName = null;
	/**
	 * Left nullable on purpose: getHasPlaceRestriction reports null as false, while toXML omits
	 * the element while it is null.
	 */
	private Boolean hasPlaceRestriction;

	/**
	 * Defaults to true, so a taskBased element is written unless it is set to null.
	 */
	private Boolean taskBased = true;
	
	private TaskTypes taskTypes;
	/**
	 * Created on demand by getUsers; toXML writes it only once it is non-null.
	 */
	private Users users;

	@Deprecated
	private List<SubReportType> subReportTypes = new ArrayList<SubReportType>();
	

	private String listFieldsTitles; // comma separated list of field titles
	private String zone;
	private String zoneRecordTypeId;
	private Boolean mayCreateTaskWhenCreating;
	private String mobileListStyle;
	private Boolean enableMobileRecordDeletion;
	private StatusIcons statusIcons;
	

	
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReportVersion() {
		return reportVersion;
	}

	public void setReportVersion(String hashValue) {
		this.reportVersion = hashValue;
	}

	public Boolean getUserPhotoSettings() {
		return userPhotoSettings;
	}

	public void setUserPhotoSettings(Boolean userPhotoSetting) {
		this.userPhotoSettings = userPhotoSetting;
	}

	public Integer getQtyPhotos() {
		return qtyPhotos;
	}

	public void setQtyPhotos(Integer qtyPhotos) {
		this.qtyPhotos = qtyPhotos;
	}

	public Integer getPhotoQuality() {
		return photoQuality;
	}

	public void setPhotoQuality(Integer photoQuality) {
		this.photoQuality = photoQuality;
	}

	public Integer getPhotoSize() {
		return photoSize;
	}

	public void setPhotoSize(Integer photoSize) {
		this.photoSize = photoSize;
	}

	public Boolean getNumbered() {
		return numbered;
	}

	public void setNumbered(Boolean numbered) {
		this.numbered = numbered;
	}

	public Boolean getWizard() {
		return wizard;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String report_name) {
		this.reportName = report_name;
	}

	public String getStartupMessage() {
		return startupMessage;
	}

	public void setStartupMessage(String s) {
		this.startupMessage = s;
	}

	public String getReviewMessage() {
		return reviewMessage;
	}

	public void setReviewMessage(String reviewMessage) {
		this.reviewMessage = reviewMessage;
	}

	public String getCityUrl() {
		return cityUrl;
	}

	public void setCityUrl(String cityUrl) {
		this.cityUrl = cityUrl;
	}

	public String getCompanyUrl() {
		return companyUrl;
	}

	public void setCompanyUrl(String companyUrl) {
		this.companyUrl = companyUrl;
	}

	public String getPlaceRestriction() {
		return placeRestriction;
	}

	public void setPlaceRestriction(String placeRestriction) {
		this.placeRestriction = placeRestriction;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public DetailType getDetailType() {
		return detailType;
	}

	public void setDetailType(DetailType detailType) {
		this.detailType = detailType;
	}

	public String getNavBarColor() {
		return navBarColor;
	}

	public void setNavBarColor(String navBarColor) {
		this.navBarColor = navBarColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Boolean getMayCreate() {
		return mayCreate;
	}

	public void setMayCreate(Boolean mayCreate) {
		this.mayCreate = mayCreate;
	}

	public Boolean getUseNativeCamera() {
		return useNativeCamera;
	}

	public void setUseNativeCamera(Boolean useNativeCamera) {
		this.useNativeCamera = useNativeCamera;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public List<SubReportType> getSubReportTypes() {
		return subReportTypes;
	}

	public void setSubReportTypes(List<SubReportType> subReportTypes) {
		this.subReportTypes = subReportTypes;
	}

	public Boolean getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Boolean timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Boolean getFastPhotos() {
		return fastPhotos;
	}

	public void setFastPhotos(Boolean fastPhotos) {
		this.fastPhotos = fastPhotos;
	}

	public String getSaveCloseActivity() {
		return saveCloseActivity;
	}

	public void setSaveCloseActivity(String saveCloseActivity) {
		this.saveCloseActivity = saveCloseActivity;
	}

	/**
	 * Reports an unset flag as false, so callers can unbox the result without a null check; toXML
	 * reads the field itself, so an unset flag still produces no element.
	 */
	public Boolean getHasPlaceRestriction() {
		if (hasPlaceRestriction != null) {
			return hasPlaceRestriction;
		} else {
			return false;
		}
	}

	public void setHasPlaceRestriction(Boolean hasPlaceRestriction) {
		this.hasPlaceRestriction = hasPlaceRestriction;
	}

	public String getPhotoNoteName() {
		return photoNoteName;
	}

	public void setPhotoNoteName(String photoNoteName) {
		this.photoNoteName = photoNoteName;
	}

	public Boolean getAssignable() {
		return assignable;
	}

	public void setAssignable(Boolean assignable) {
		this.assignable = assignable;
	}

	public Boolean getPerformable() {
		return performable;
	}

	public void setPerformable(Boolean performable) {
		this.performable = performable;
	}

	public Boolean getTaskBased() {
		return taskBased;
	}

	public void setTaskBased(Boolean taskBased) {
		this.taskBased = taskBased;
	}

	public String getSync() {
		return sync;
	}

	/**
	 * Sets sync, not the type field, despite the parameter name.
	 */
	public void setSync(String type) {
		this.sync = type;
	}

	public TaskTypes getTaskTypes() {
		return taskTypes;
	}

	public void setTaskTypes(TaskTypes taskTypes) {
		this.taskTypes = taskTypes;
	}

	/**
	 * Creates and stores an empty Users on the first call. Because toXML checks the field rather
	 * than this getter, calling it once makes the users XML appear in every later toXML output.
	 */
	public Users getUsers() {
		if (users == null) {
			users = new Users();
		}
		return users;
	}

	public void setUsers(Users users) {
		this.users = users;
	}

	public String getSubmitMessage() {
		return submitMessage;
	}

	public void setSubmitMessage(String submitMessage) {
		this.submitMessage = submitMessage;
	}

	public Boolean getReferenced() {
		return referenced;
	}

	public void setReferenced(Boolean referenced) {
		this.referenced = referenced;
	}

	public Boolean getMayCreateTaskWhenCreating() {
		return mayCreateTaskWhenCreating;
	}

	public void setMayCreateTaskWhenCreating(Boolean mayCreateTaskWhenCreating) {
		this.mayCreateTaskWhenCreating = mayCreateTaskWhenCreating;
	}

	public String getZoneRecordTypeId() {
		return zoneRecordTypeId;
	}

	public void setZoneRecordTypeId(String zoneRecordTypeId) {
		this.zoneRecordTypeId = zoneRecordTypeId;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public StatusIcons getStatusIcons() {
		return statusIcons;
	}

	public void setStatusIcons(StatusIcons statusIcons) {
		this.statusIcons = statusIcons;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOwner_() {
		return owner_;
	}

	public void setOwner_(String owner) {
		this.owner_ = owner;
	}

	public Boolean getEnableMobileRecordDeletion() {
		return enableMobileRecordDeletion;
	}

	public void setEnableMobileRecordDeletion(Boolean enableMobileRecordDeletion) {
		this.enableMobileRecordDeletion = enableMobileRecordDeletion;
	}

	public String getMobileListStyle() {
		return mobileListStyle;
	}

	public void setMobileListStyle(String mobileListStyle) {
		this.mobileListStyle = mobileListStyle;
	}

	public String getListFieldsTitles() {
		return listFieldsTitles;
	}

	/**
	 * Splits listFieldsTitles on commas on every call without trimming. For example, "Name,Date"
	 * gives "Date" for i=1 and null for i=2, and "Name, Date" gives " Date" for i=1. String.split
	 * drops trailing empty pieces, so "A,B," holds two titles. i must be non-negative, because a
	 * negative index throws ArrayIndexOutOfBoundsException.
	 */
	public String getListFieldsTitle(int i) {
		if (listFieldsTitles == null) {
			return null;
		}
		String[] titles = listFieldsTitles.split(",");
		if (i >= titles.length) {
			return null;
		}
		return titles[i];
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setListFieldsTitles(String listFieldsTitles) {
		this.listFieldsTitles = listFieldsTitles;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(String buttonColor) {
		this.buttonColor = buttonColor;
	}

	public String getButtonBorderColor() {
		return buttonBorderColor;
	}

	public void setButtonBorderColor(String buttonBorderColor) {
		this.buttonBorderColor = buttonBorderColor;
	}

	public Integer getButtonBorderWidth() {
		return buttonBorderWidth;
	}

	public void setButtonBorderWidth(Integer buttonBorderWidth) {
		this.buttonBorderWidth = buttonBorderWidth;
	}

	@Override
	public String toXML() {
		StringWriter writer = new StringWriter();
		// The root element is always written; with %d a null id formats as the text "null".
		writer.append(String.format("<reportType id='%d'>", id));
		if (userid != null) {
			writer.append(String.format("<userid>%d</userid>", userid));
		}
		if (parentId != null) {
			writer.append(String.format("<parentId>%s</parentId>", parentId));
		}
		if (type != null) {
			writer.append(String.format("<type>%s</type>", type));
		}
		if (owner_ != null) {
			writer.append(String.format("<owner_>%s</owner_>", owner_));
		}
		if (name != null) {
			writer.append(String.format("<name>%s</name>", name));
		}
		if (cityUrl != null) {
			writer.append(String.format("<cityUrl>%s</cityUrl>", cityUrl));
		}
		if (companyUrl != null) {
			writer.append(String.format("<companyUrl>%s</companyUrl>", companyUrl));
		}
		if (reportName != null) {
			writer.append(String.format("<reportName>%s</reportName>", reportName));
		}
		if (reportVersion != null) {
			writer.append(String.format("<reportVersion>%s</reportVersion>", reportVersion));
		}
		if (mayCreate != null) {
			// On a non-null Boolean, %b prints "true" or "false".
			writer.append(String.format("<mayCreate>%b</mayCreate>", mayCreate));
		}
		if (referenced != null) {
			writer.append(String.format("<referenced>%b</referenced>", referenced));
		}
		if (sync != null) {
			writer.append(String.format("<sync>%s</sync>", sync));
		}
		if (submitMessage != null) {
			writer.append(String.format("<submitMessage>%s</submitMessage>", submitMessage));
		}
		if (startupMessage != null) {
			writer.append(String.format("<startupMessage>%s</startupMessage>", startupMessage));
		}
		if (reviewMessage != null) {
			writer.append(String.format("<reviewMessage>%s</reviewMessage>", reviewMessage));
		}
		// place is emitted only together with placeRestriction, never on its own.
		if (placeRestriction != null) {
			writer.append(String.format("<placeRestriction>%s</placeRestriction>", placeRestriction));
			writer.append(String.format("<place>%s</place>", place));
		}
		if (hasPlaceRestriction != null) {
			// Reads the field rather than getHasPlaceRestriction, so an unset flag is left out
			// instead of being written as false.
			writer.append(String.format("<hasPlaceRestriction>%s</hasPlaceRestriction>", hasPlaceRestriction));
		}
		if (userPhotoSettings != null) {
			writer.append(String.format("<userPhotoSettings>%b</userPhotoSettings>", userPhotoSettings));
		}
		// wizard has no setter here, so this element depends on the field being filled by other
		// means.
		if (wizard != null) {
			writer.append(String.format("<wizard>%b</wizard>", wizard));
		}
		if (taskBased != null) {
			writer.append(String.format("<taskBased>%b</taskBased>", taskBased));
		}
		if (assignable != null) {
			writer.append(String.format("<assignable>%b</assignable>", assignable));
		}
		if (performable != null) {
			writer.append(String.format("<performable>%b</performable>", performable));
		}
		if (qtyPhotos != null) {
			writer.append(String.format("<qtyPhotos>%d</qtyPhotos>", qtyPhotos));
		}
		if (photoQuality != null) {
			writer.append(String.format("<photoQuality>%d</photoQuality>", photoQuality));
		}
		if (photoSize != null) {
			writer.append(String.format("<photoSize>%d</photoSize>", photoSize));
		}
		if (useNativeCamera != null) {
			writer.append(String.format("<useNativeCamera>%b</useNativeCamera>", useNativeCamera));
		}
		if (timeStamp != null) {
			writer.append(String.format("<timeStamp>%b</timeStamp>", timeStamp));
		}
		if (fastPhotos != null) {
			writer.append(String.format("<fastPhotos>%b</fastPhotos>", fastPhotos));
		}
		if (saveCloseActivity != null) {
			writer.append(String.format("<saveCloseActivity>%s</saveCloseActivity>", saveCloseActivity));
		}
		if (photoNoteName != null) {
			writer.append(String.format("<photoNoteName>%s</photoNoteName>", photoNoteName));
		}
		if (numbered != null) {
			writer.append(String.format("<numbered>%b</numbered>", numbered));
		}
		if (mayCreateTaskWhenCreating != null) {
			writer.append(String
					.format("<mayCreateTaskWhenCreating>%b</mayCreateTaskWhenCreating>", mayCreateTaskWhenCreating));
		}
		if (navBarColor != null) {
			writer.append(String.format("<navBarColor>%s</navBarColor>", navBarColor));
		}
		if (backgroundColor != null) {
			writer.append(String.format("<backgroundColor>%s</backgroundColor>", backgroundColor));
		}
		if (detailType != null) {
			// The detail type writes its own element, which is nested inside reportType.
			writer.append(detailType.toXML());
		}
		if (zoneRecordTypeId != null) {
			writer.append(String.format("<zoneRecordTypeId>%s</zoneRecordTypeId>", zoneRecordTypeId));
		}
		if (zone != null) {
			writer.append(String.format("<zone>%s</zone>", zone));
		}
		// The remaining scalars go through Utilities.makeElement with their tag names, after the
		// hand-formatted elements above, which keeps the element order fixed.
		Utilities.makeElement(writer, "enableMobileRecordDeletion", enableMobileRecordDeletion);
		Utilities.makeElement(writer, "mobileListStyle", mobileListStyle);
		Utilities.makeElement(writer, "listFieldsTitles", listFieldsTitles);
		Utilities.makeElement(writer, "buttonColor", buttonColor);
		Utilities.makeElement(writer, "buttonBorderColor", buttonBorderColor);
		Utilities.makeElement(writer, "buttonBorderWidth", buttonBorderWidth);
		// The subReportTypes wrapper is written only when the list has entries, so an empty list
		// adds nothing.
		if (subReportTypes.size() > 0) {
			writer.append("<subReportTypes>");
			for (SubReportType subReportType : subReportTypes) {
				writer.append(subReportType.toXML());
			}
			writer.append("</subReportTypes>");
		}
		// The nested collections come last, in the order task types, users, status icons, each
		// only when set.
		if (taskTypes != null) {
			writer.append(taskTypes.toXML());
		}
		if (users != null) {
			writer.append(users.toXML());
		}
		if (statusIcons != null) {
			writer.append(statusIcons.toXML());
		}
		writer.append("</reportType>");
		return writer.toString();
	}

	@Override
	public String fileName() {
		// String concatenation turns a null id into "null.rt", so the id should be set first.
		return id + FILE_SUFFIX;
	}

	@Override
	public String toString() {
		// Returns the name, which may be null.
		return name;
	}

	// Returns the first top-level detail type of the given type.
	public DetailType findDetailType(String type) {
		// Scans only the direct children of detailType in list order and returns the first whose
		// type equals the argument, or null if none does. detailType must be non-null or this
		// throws NullPointerException.
		List<DetailType> detailTypes = detailType.getDetailTypes();
		for (DetailType dt : detailTypes) {
			if (dt.getType().equals(type)) {
				return dt;
			}
		}
		return null;
	}

	/**
	 * A map from string keys to Long values; getErrors hands back this same map, so callers can
	 * change it in place.
	 */
	protected Map<String, Long> errors = new HashMap<String, Long>();

	public Map<String, Long> getErrors() {
		return errors;
	}

	public void setErrors(Map<String, Long> errors) {
		this.errors = errors;
	}

	public String getTypeName() {
		// WordUtils.capitalize uppercases the first letter of each whitespace-separated word:
		// "report" becomes "Report" and "work order" becomes "Work Order". A null type returns
		// null.
		return WordUtils.capitalize(type);
	}

	public Boolean getUserCanSetLoadQty() {
		return userCanSetLoadQty;
	}

	public void setUserCanSetLoadQty(Boolean userCanSetLoadQty) {
		this.userCanSetLoadQty = userCanSetLoadQty;
	}

	public List<String> getListLoadQtyOptions() {
		return listLoadQtyOptions;
	}

	public void setListLoadQtyOptions(List<String> listLoadQtyOptions) {
		this.listLoadQtyOptions = listLoadQtyOptions;
	}

	public Integer getListLoadQty() {
		// Parses the stored string on each call, so "25" gives 25. A null or non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(listLoadQty);
	}


	/**
	 * Kept as text and converted only by getListLoadQty; toXML writes none of these three load
	 * settings.
	 */
	private String listLoadQty;
	private List<String> listLoadQtyOptions;
	private Boolean userCanSetLoadQty;

}
