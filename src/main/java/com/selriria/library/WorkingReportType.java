/*
 * Holds the working state for one report type: its type definition, a tree of detail wrappers for
 * the form, cached report lists for listing and map display, per-day date entries and a chain of
 * owning records. The root wrapper is `details`, and `current` starts as that root. getReportType
 * reloads the type from disk when its detail type is null, which forceReportTypeRefresh arranges,
 * and then rebuilds the wrappers through setDetailWrappers. setDetailWrappers seeds the wrappers
 * from the last report stored by saveLast if one exists. toReport turns the form into a new Report
 * with a random UUID, links it to the last owner, and appends it to the stored record list.
 * Referenced records added by addRefersTo are kept per field id and dropped whenever the form is
 * rebuilt or cleared.
 */
package com.selriria.library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selriria.library.detail.Location;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.detail.interfaces.ReturnToProcess;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportTypeParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkingReportType {

         /**
          * Log tag; toString on a Class yields the word "class" followed by the fully qualified
          * class name.
          */
         private static final String TAG = WorkingReportType.class.toString();

         /**
          * Scope labels, indexed by the SCOPE_* constants: 0 "My Open", 1 "All Open", 2 "All".
          */
         public static CharSequence[] SCOPE = {"My Open", "All Open", "All"};
         /**
          * Sort labels, indexed by the SORT_* constants, so SORT_NEARBY 0 is "Nearby" and
          * SORT_NAME 3 is "Name Asc"; SORT_SOLR keeps the same order with other spellings for the
          * name entries.
          */
         public static CharSequence[] SORT = {"Nearby", "Newest", "Oldest", "Name Asc", "Name Desc", "Priority"};
         public static CharSequence[] SORT_SOLR = {"Nearby", "Newest", "Oldest", "Name(asc)", "Name(desc)", "Priority"};

         public static int SORT_NEARBY = 0;
         public static int SORT_NAME = 3;

         public static int SCOPE_MY_OPEN = 0;
         public static int SCOPE_ALL_OPEN = 1;
         public static int SCOPE_ALL = 2;

         /**
          * A null detail type on this object makes getReportType reload the definition from disk.
          */
         private ReportType reportType;
         /**
          * Starts equal to `details` and is set back to it by setDetailWrappers and
          * clearPhotosAndLocation.
          */
         private DetailTypeWrapper current;
         private DetailTypeWrapper details;
         /**
          * List searched by getCurrentPartialReport, findReport and removeReport.
          */
         private Reports reports = null;
         /**
          * Holds only the reports whose latitude and longitude both parse as numbers;
          * setReports_map does the filtering.
          */
         private Reports reports_map = null;
         /**
          * The unfiltered list that setReports_map captures before filtering.
          */
         private Reports reports_map_all = null;
         private boolean hasPlaceRestriction;
         private String taskXml;
         private DateDetail task = null;
         /**
          * Keyed by the date selection string; getDates(String) turns a missing key into an empty
          * list.
          */
         private Map<String,List<DateDetail>> dates = new HashMap<String,List<DateDetail>>();
         Report copyFromReport;
         private Report report = null;
         /**
          * Weak references, so the garbage collector may drop a cached full report, and
          * getFullReport then returns null.
          */
         private Map<String,WeakReference<Report>> fullReports = new HashMap<String, WeakReference<Report>>();
         private String refersToFieldId = null;
         /**
          * One entry per refersToFieldId; a later addRefersTo with the same field id replaces the
          * earlier one.
          */
         private Map<String,WorkingReportType> refersToRecords = new HashMap<String,WorkingReportType>();
         private String performBy = null;
         private String startTime = null;
         /**
          * Epoch milliseconds, filled by start or lazily by getStarted.
          */
         private Long started;
         private int scope = SCOPE_MY_OPEN;
         private int sort = SORT_NEARBY;
         /**
          * Ordered chain of owning records: toReport links the new report to the last element, and
          * getOwnerPath joins all of them in order.
          */
         private List<Report> owners = new ArrayList<Report>();
         private WorkingReportType returnTo = null;
         private ReturnToProcess returnToProcess;

         public boolean isJustFinishOnSubmit() {
            return justFinishOnSubmit;
         }

         public void setJustFinishOnSubmit( boolean justFinishOnSubmit ) {
            this.justFinishOnSubmit = justFinishOnSubmit;
         }

         private boolean justFinishOnSubmit = false;
         private String dateSelectionString;

         /**
          * Replaces the list rather than emptying it, so a list handed out by getOwners, or passed
          * to setOwners and shared by addRefersTo copies, keeps its contents.
          */
         public void clearOwners() {
            this.owners = new ArrayList<Report>();
         }

         public List<Report> getOwners() {
            return owners;
         }

         /**
          * Stores the caller's list itself, so later changes by either side are seen by both.
          */
         public void setOwners( List<Report> owners ) {
            this.owners = owners;
         }

         private void clearRefersToRecords() {
            refersToRecords = new HashMap<String,WorkingReportType>();
         }

         /**
          * Only the sort default is set here; details and current stay null until
          * setDetailWrappers or getReportType builds them.
          */
         public WorkingReportType( ReportType reportType ) {
            this.reportType = reportType;
            setDefaultSort();
         }

         /**
          * Builds the wrappers from an existing report without calling setDefaultSort, so sort
          * keeps its field default SORT_NEARBY even for a "record" type.
          */
         public WorkingReportType( ReportType reportType, Report report ) {
            this.reportType = reportType;
            this.report = report;
            this.current = this.details = DetailTypeWrapper.factory( this.reportType.getDetailType(),
                                                                     this.reportType.getWizard(),
                                                                     report );
         }

         /**
          * Rebuilds the form for the given type, prefilled from the last saved report of that type
          * when one exists, and drops the current report and all referenced records.
          */
         public void setDetailWrappers( ReportType reportType, String parent, Context context ) {
            this.reportType = reportType;
            this.parent = parent;
            // The lookup key is the string form of the type id, which is the form saveLast writes
            // into the stored Report.
            Report last = Report.getLast( context, reportType.getId() + "" );
            if ( last != null ) {
               this.details = DetailTypeWrapper.factory( this.reportType.getDetailType(),
                                                          this.reportType.getWizard(),
                                                          last );
               // Applied only to wrappers built from the last report; fresh wrappers skip this
               // step.
               details.reset( context );
            } else {
               this.details = DetailTypeWrapper.factory( this.reportType.getDetailType(),
                                                         this.reportType.getWizard() );
            }

            this.current = this.details;
            this.report = null;
            clearRefersToRecords();
         }

         public String getDateSelectionString() {
            return dateSelectionString;
         }

         public void setDateSelectionString( String dateSelectionString ) {
            this.dateSelectionString = dateSelectionString;
         }

         private String parent;

         public String getParent() {
            return parent;
         }

         public void setParent( String parent ) {
            this.parent = parent;
         }

         /**
          * A reload discards the form state, the current report and the referenced records, and
          * sets parent to null, because setDetailWrappers is called with a null parent.
          */
         public ReportType getReportType( Context context ) {
            if ( this.reportType.getDetailType() == null ) {
               long reportTypeId = this.reportType.getId();
               Log.d( TAG, "reading report type from disk:" + reportTypeId );
               Log.d( TAG, "ReportType: " + reportType.toString() );
               this.reportType =
                  new ReportTypeParser().getReportTypeFromDisk( context,
                                                                reportTypeId + "" );
               Log.d( TAG, "ReportType: " + reportType.toString() );
               setDetailWrappers( this.reportType, null, context );
            }
            return reportType;
         }

         public void setReportType( ReportType reportType ) {
            // Resets the sort to the new type's default only when there was no type yet or the id
            // changes, so a user's chosen sort survives re-setting the same type. Passing null keeps
            // the old sort.
            boolean newType = this.reportType == null ||
                 ( ( reportType != null ) && ( !this.reportType.getId().equals( reportType.getId() ) ) );
            this.reportType = reportType;
            if ( newType ) {
               setDefaultSort();
            }
         }

         private void setDefaultSort() {
            //If this is a RECORD set it to sort by name
            if ( reportType == null ) {
               return;
            }
            // Case-sensitive comparison: a type "record" gives SORT_NAME (3), and any other value
            // gives SORT_NEARBY (0).
            if ( reportType.getType().equals( "record" ) ) {
               setSort( SORT_NAME );
            } else {
               setSort( SORT_NEARBY );
            }
         }

         public DetailTypeWrapper getDetails() {
            return details;
         }

         public void setDetails( DetailTypeWrapper details ) {
            this.details = details;
         }

         public DetailTypeWrapper getCurrent() {
            return current;
         }

         public void setCurrent( DetailTypeWrapper current ) {
            this.current = current;
         }

         public Reports getReports() {
            return reports;
         }

         public void setReports( Reports reports ) {
            this.reports = reports;
         }

         public Reports getReports_map() {
            return reports_map;
         }

         public Reports getReports_map_all() {
            return reports_map_all;
         }

         public void setReports_map_all( Reports reports_map_all ) {
            this.reports_map_all = reports_map_all;
         }

         public Report getReport() {
            return report;
         }

         public void setReport( Report report ) {
            this.report = report;
         }

         public DateDetail getTask() {
            return task;
         }

         public void setTask( DateDetail task ) {
            this.task = task;
         }

         public Map<String,List<DateDetail>> getDates() {
            return dates;
         }

         public void setDates( Map<String,List<DateDetail>> dates ) {
            this.dates = dates;
         }

         public Report getCopyFromReport() {
            return copyFromReport;
         }

         public void setCopyFromReport( Report copyFromReport ) {
            this.copyFromReport = copyFromReport;
         }

         /**
          * Only the photo and location fields are emptied and the other field values are kept;
          * current returns to the root wrapper.
          */
         public void clearPhotosAndLocation() {
            Photos photos = (Photos)details.findDetailTypeByType( "photo" );
            if ( photos != null ) {
               photos.clear();
            }
            Location location = (Location)details.findDetailTypeByType( "location" );
            if ( location != null ) {
               location.reset( null );
            }
            this.report = null;
            this.current = details;
            clearRefersToRecords();
         }

         /**
          * A day selection takes precedence over the map list, and null means no map list has been
          * set yet.
          */
         public List<Report> getMapOverlayReports() {
            if ( dateSelectionString != null ) {
               return getDayMapOverlayReports();
            } else if ( reports_map == null ) {
               return null;
            }
            return reports_map.getReports();
         }

         private List<Report> getDayMapOverlayReports() {
            List<Report> reports = new ArrayList<Report>();

            // getDates returns an empty list for an unknown day, so the result is then an empty
            // list, never null.
            for ( DateDetail dateDetail : getDates( dateSelectionString ) ) {
               try {
                  Report mapReport = dateDetail.getReport();
                  // The coordinates are parsed only to validate them: a null or non-numeric
                  // latitude or longitude, or a null report, throws and the entry is skipped. For
                  // example, latitude "45.1" with longitude "" is left out.
                  final double lat = Double.parseDouble( mapReport.getLatitude() );
                  final double lng = Double.parseDouble( mapReport.getLongitude() );
                  reports.add( mapReport );
               } catch ( Exception e ) {
                  continue;
               }
            }
            return reports;
         }

         public void clearDates() {
            dates = new HashMap<String,List<DateDetail>>();
         }

         /**
          * Never returns null, but adding to the list returned for a missing key does not store
          * that list in the map.
          */
         public List<DateDetail> getDates( String dateSelectionString ) {
            List<DateDetail> list = getDates().get( dateSelectionString );
            if ( list == null ) {
               return new ArrayList<DateDetail>();
            }
            return list;
         }

         /**
          * Returns the first entry in reports whose id matches the current report, and expects
          * report to be set whenever reports has entries.
          */
         public Report getCurrentPartialReport() {
            if ( reports == null ) {
               return null;
            }
            Report found = null;
            for ( Report partial : reports.getReports() ) {
               if ( partial.getId().equals( report.getId() ) ) {
                  found = partial;
                  break;
               }
            }
            return found;
         }

         /**
          * reports_map_all is replaced on every call; with null input it is left as an empty
          * Reports with no list set.
          */
         public void setReports_map( Reports reports_map ) {
            reports_map_all = new Reports();
            if ( reports_map == null ) {
               this.reports_map = null;
               return;
            }
            // reports_map_all shares the input's original list object, which is captured before
            // the input's list is swapped below.
            reports_map_all.setReports( reports_map.getReports() );
            List<Report> list = new ArrayList<Report>();
            for ( Report mapReport : reports_map.getReports() ) {
               try {
                  final double lat = Double.parseDouble( mapReport.getLatitude() );
                  final double lng = Double.parseDouble( mapReport.getLongitude() );
                  list.add( mapReport );
               } catch ( Exception e ) {
                  continue;
               }
            }
            // The caller's Reports object is changed in place. For example, three reports, one
            // with latitude "abc", give reports_map_all three entries and reports_map two.
            reports_map.setReports( list );
            this.reports_map = reports_map;
         }

         /**
          * If the id is found in reports, the method returns before touching fullReports, so that
          * cached weak reference stays intact.
          */
         public void removeReport( String id ) {
            if ( this.reports != null ) {
               for ( Report partial : this.reports.getReports() ) {
                  if ( partial.getId().equals( id ) ) {
                     // Removing while iterating is followed by an immediate return, so the loop
                     // never advances past the change, which would throw
                     // ConcurrentModificationException.
                     this.reports.getReports().remove( partial );
                     return;
                  }
               }
            }
            WeakReference<Report> rr = fullReports.get( id );
            if ( rr != null ) {
               // Clears the referent but keeps the map entry, so getFullReport returns null for
               // this id afterwards.
               rr.clear();
            }
         }

         /**
          * Null both when no entry exists and when the referent was cleared or collected.
          */
         public Report getFullReport( String id ) {
            return fullReports.get( id ) != null ? fullReports.get( id ).get() : null;
         }

         /**
          * A second call with the same id replaces the earlier reference.
          */
         public void addFullReport( String investigationId, Report fullReport ) {

            fullReports.put( investigationId, new WeakReference<Report>( fullReport ) );
         }

         public void removeFullReport( String id ) {
            fullReports.remove( id );
         }

         /**
          * Unlike getCurrentPartialReport, this requires reports to be non-null.
          */
         public Report findReport( String id ) {
            for ( Report report : reports.getReports() ) {
               if ( report.getId().equals( id ) ) {
                  return report;
               }
            }
            return null;
         }

         public String getRefersToFieldId() {
            return refersToFieldId;
         }

         public void setRefersToFieldId( String refersToFieldId ) {
            this.refersToFieldId = refersToFieldId;
         }

         /**
          * A null result from required is taken as the form passing its check; the stored copy
          * shares working's details and owners objects rather than copying them.
          */
         public boolean addRefersTo( WorkingReportType working, Activity activity ) {
            if ( working.getDetails()
                        .required( activity ) == null ) {
               // getReportType runs before getDetails below, so if it reloads the type, the
               // details stored are the rebuilt ones.
               WorkingReportType refersTo = new WorkingReportType( working.getReportType( activity ) );
               refersTo.setDetails( working.getDetails() );
               refersTo.setOwners( working.getOwners() );
               refersTo.setRefersToFieldId( working.getRefersToFieldId() );
               refersToRecords.put( working.getRefersToFieldId(), refersTo );
               return true;
            }
            return false;
         }

         private boolean close;

         public String getPerformBy() {
            return performBy;
         }

         public void setPerformBy( String performBy ) {
            this.performBy = performBy;
         }

         public boolean isClose() {
            return close;
         }

         public void setClose( boolean close ) {
            this.close = close;
         }

         public boolean getHasPlaceRestriction() {
            return hasPlaceRestriction;
         }

         public void setHasPlaceRestriction( boolean hasPlaceRestriction ) {
            this.hasPlaceRestriction = hasPlaceRestriction;
         }

         /**
          * The millisecond stamp and the UTC string come from two separate clock reads.
          */
         public void start() {
            this.started = new Date().getTime();
            this.startTime = Utilities.utcTime();
         }

         /**
          * Filled on the first read if start was never called, then kept fixed.
          */
         public String getStartTime() {
            if ( startTime == null ) {
               startTime = Utilities.utcTime();
            }
            return startTime;
         }

         public Long getStarted() {
            if ( started == null ) {
               this.started = new Date().getTime();
            }
            return started;
         }

         public String getTaskXml() {
            return taskXml;
         }

         public void setTaskXml( String taskXml ) {
            this.taskXml = taskXml;
         }

         public String toXML( Context context ) {
            return details.toXML( this, context );
         }

         /**
          * A fresh list, so changes to it do not touch the map; the order follows the HashMap and
          * is unspecified.
          */
         public List<WorkingReportType> getRefersToRecords() {
            return new ArrayList<WorkingReportType>( refersToRecords.values() );
         }

         public Map<String,WeakReference<Report>> getFullReports() {
            return fullReports;
         }

         public void setFullReports( Map<String,WeakReference<Report>> fullReports ) {
            this.fullReports = fullReports;
         }

         /**
          * The next getReportType then reloads from disk and rebuilds the wrappers, discarding the
          * form state.
          */
         public void forceReportTypeRefresh() {
            this.reportType.setDetailType( null );
         }

         public int getScope() {
            return scope;
         }

         public void setScope( int scope ) {
            this.scope = scope;
         }

         public int getSort() {
            return sort;
         }

         public void setSort( int sort ) {
            this.sort = sort;
         }

         /**
          * Compares this object's owners with the owning types of the application's working report
          * type, not of this one. For example, two owning types and one owner chosen give true.
          */
         public boolean needsOwner( Context context, AppOrderApplication application ) {
            List<ReportType> myOwningRecords =
               Utilities.getOwners( application,
                                    application.getWorkingReportType()
                                               .getReportType( context ) );
            return owners.size() < myOwningRecords.size();
         }

         public WorkingReportType getReturnTo() {
            return returnTo;
         }

         public void setReturnTo( WorkingReportType returnTo ) {
            this.returnTo = returnTo;
         }

         /**
          * Null for an empty chain; a missing id or the string "null" falls back to the UUID
          * lookup. For example, ids "12", then one resolved to "34", then an unresolved UUID "ab"
          * give "12/34/UUID:ab".
          */
         public String getOwnerPath( AppOrderApplication application ) {
            if ( owners.size() == 0 ) {
               return null;
            }
            StringBuilder sb = new StringBuilder();

            String sep = "";
            for ( Report owningRecord : owners ) {
               if ( owningRecord.getId() != null && !owningRecord.getId()
                                                                 .equals( "null" ) ) {
                  sb.append( sep )
                    .append( owningRecord.getId() );
               } else {
                  String uuid = owningRecord.getUuid();
                  final String id = application.getUuidToId()
                                               .get( uuid );
                  if ( id != null ) {
                     // A resolved id is written back onto the owner, so later calls use it
                     // directly.
                     owningRecord.setId( id );
                     sb.append( sep )
                       .append( owningRecord.getId() );
                  } else {
                     sb.append( sep )
                       .append( "UUID:" + owningRecord.getUuid() );
                  }
               }
               sep = "/";
            }
            return sb.toString();
         }

         /**
          * Requires at least one detail, because the counter is taken from the first detail's
          * value; this.report is left unchanged.
          */
         public Report toReport( Context context ) {
            Report submit = new Report();
            submit.setDetails( details.toDetail()
                                      .getDetails() );
            submit.setCounter( submit.getDetails()
                                     .get( 0 )
                                     .getValue() );

            UUID uuid = UUID.randomUUID();
            submit.setUuid( uuid.toString() );
            if ( owners.size() > 0 ) {
               Report owningRecord = owners.get( owners.size() - 1 );
               submit.setOwningReport( owningRecord.getId() );
               submit.setOwningReportUuid( owningRecord.getUuid() );
            }

            // Appends to the stored record list for this type, starting a new list when none
            // exists, and writes the whole list back with Parser.saveXml.
            Reports reports = Downloader.getRecords( context, reportType.getId()
                                                                        .toString() );
            if ( reports == null ) {
               reports = new Reports();
               reports.setReportTypeId( reportType.getId()
                                                  .toString() );
            }

            reports.addReport( submit );
            Parser.saveXml( context, reports );
            return submit;
         }

         public void setReturnToProcess( ReturnToProcess returnToProcess ) {
            this.returnToProcess = returnToProcess;
         }

         public ReturnToProcess getReturnToProcess() {
            return returnToProcess;
         }

         /**
          * Stores the form values under this type's id; setDetailWrappers later reads them back
          * through Report.getLast.
          */
         public void saveLast( Context context ) {
            Report last = new Report();
            last.setReportType( "" + reportType.getId() );
            last.setDetails( details.toDetail().getDetails() );
            last.saveLast( context );
         }

         /**
          * Clears the phone flag on the field with this id; an unknown id does nothing.
          */
         public void hideField( String field ) {
            final DetailTypeWrapper detailType = details.findDetailTypeById( field );
            if ( detailType != null ) {
               detailType.getDetailType()
                         .setPhone( false );
            }
         }

         /**
          * Marks the field with this id as not required; an unknown id does nothing.
          */
         public void unRequireField( String field ) {
            final DetailTypeWrapper detailType = details.findDetailTypeById( field );
            if ( detailType != null ) {
               detailType.getDetailType()
                         .setRequired( false );
            }
         }

         /**
          * True only when a youTubeVideo field exists and has a non-null URI.
          */
         public boolean hasYouTubeUploads() {
            YouTubeVideo youTubeVideo = (YouTubeVideo)details.findDetailTypeByType( "youTubeVideo" );
            return ( youTubeVideo != null && youTubeVideo.getUri() != null );
         }
      }
