/*
 * Queues a task submission, made of optional XML plus photos, and uploads it in resumable steps.
 * The constructor builds the target URL, queues the photos and, when XML is given, saves it to a
 * file; xmlUploaded starts true when there is no XML. uploadImpl sends the photos first, through
 * S3 when the startup data enables it and otherwise the regular way. It then posts any pending XML
 * file to the URL, saving state after each change. notifyActivity broadcasts the last server
 * response.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.Photos;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;

public class UploadTask extends Upload {

    private static final String TAG = UploadTask.class.toString();

    private static final String JUST_PHOTOS = "NoTask";


    public UploadTask() {}
    public UploadTask(Activity activity, AppOrderApplication ao,String apiUrl, String xml,
                      Photos photos) {
        super(activity, ao);
        // The stored URL is the configured server base with apiUrl appended, and every XML post
        // from this task goes there.
        this.url = String.format("%s%s", activity.getString(R.string.app_order_url), apiUrl );
        this.reportId = ao.getWorkingReportType().getReport().getId();
        this.userId = ao.getStartupData().getUser();
        if (photos != null && photos.getQtyPhotos() > 0) {
            this.addPhotos(photos);
        }
        Log.i(TAG, String.format("%d photos", this.photos.size()));
        desc = String.format("Uploading %s. Use back button to continue.", ao.getReportType().getReportName());

        // A null xml marks the XML step as already done, so only photos are sent unless the S3
        // path builds a photo document to post.
        this.xmlUploaded = (xml == null ? true : false);
        if (!xmlUploaded) {
            // we need to upload the xml
            this.fileName = Uploader.saveXml(activity, xml, ".report.xml",null);
        }

        // Timestamped state file name; each later progress save overwrites this same file.
        uploadFileName = System.currentTimeMillis() + UPLOAD_EXT;
        Uploader.saveXml(activity,toXml(),null, uploadFileName);
    }


    /**
     * Photos go before the XML here, and returning false leaves the rest for a later call. The
     * preset response stays the broadcast value whenever this run posts no XML.
     */
    @Override
    public boolean uploadImpl(UploadService service) {
        boolean photosUploadedToS3 = false;

        // this response is hard coded
        response = "<PhotosUploaded/>";

        AppOrderApplication ao = (AppOrderApplication) service.getApplication();

        if (ao.getStartupData().getS3enabled()) {
            Log.d(TAG, "S3 is enabled");
            if (getPhotoIndex() < photos.size()) {          // we have photos to upload
                Log.d(TAG, "photo index is less than # photos");

                photosUploadedToS3 = uploadPhotosS3(service);
                
                if(photosUploadedToS3){
                    Log.d(TAG, "photos were uploaded to S3");
                    Log.d(TAG,"photosUploadedToS3: " + photosUploadedToS3);
                }
                
                // When no XML is pending, the S3 photo references go out in a separate NoTask
                // document holding the report id, user id and photo XML, and clearing xmlUploaded
                // makes the step below post that file. For example, a task with no xml and two
                // photos ends with one NoTask post to url.
                if (xmlUploaded) {                              // photos only to upload
                    Log.d(TAG, "XMLUploaded");
                    xmlUploaded = false;
                    StringBuilder photoXml = new StringBuilder();
                    photoXml.append("<" + JUST_PHOTOS + ">");
                    Utilities.makeElement(photoXml, "ReportId", reportId);
                    Utilities.makeElement(photoXml, "UserId", userId);
                    photoXml.append(photosXml());
                    photoXml.append("</" + JUST_PHOTOS + ">");
                    Log.i(TAG, photoXml.toString());
                    this.fileName = Uploader.saveXml(service, photoXml.toString(), ".report.xml",null);

                    Uploader.saveXml(service,toXml(),null, uploadFileName);
                } else {                                        // base XML must be uploaded first
                    Log.d(TAG, "Appending Photo Info");
                    // Otherwise appendPhotoInfo is given the pending XML's closing tag, </Task>,
                    // so the photo info is added to that file.
                    appendPhotoInfo(service, "</Task>");
                }
            } // End: "photo index is less than # photos

            // Photos were successfully uploaded via S3, no need to upload regular way.
            if (!photosUploadedToS3) {
                Log.d(TAG,"photosUploadedToS3: " + photosUploadedToS3);
                Log.d(TAG,"Uploading photos to server");
                if (!uploadPhotos(service)) {
                    Log.d(TAG,"photos failed to upload, returning false");
                    return false;
                }
            }
        } // if S3 enabled
        else {
            if (!uploadPhotos(service)) {
                Log.d(TAG,"photos failed to upload, returning false");
                return false;
            }
        }

        if (! xmlUploaded) {
            Log.d(TAG, "xml not uploaded, uploading");
            // Any non-null reply counts as success and becomes the broadcast response; the file is
            // deleted and the state saved so a later call does not post it again.
            response = Uploader.multiPartUpload(service,fileName,url,this);

            if (response != null ) {
                //TODO, does not handle servlet failures, just upload failures
                Log.d(TAG, response.toString());
                xmlUploaded = true;

                if (!service.getFileStreamPath(fileName).delete()) {
                    Log.e(TAG,"Could not delete " + fileName);
                }

                Uploader.saveXml(service,toXml(),null, uploadFileName);

            }

            if (!xmlUploaded) {
                return false;
            }
        } // end if (!xmlUploaded)


        return true;
    }

    /**
     * Always returns an intent, carrying either the server's reply or the preset photo-only
     * marker.
     */
    @Override
    public Intent notifyActivity() {
        Log.i(TAG, "notify " + response);
        Intent i = new Intent();
        i.setAction("com.selriria.intent.UPLOAD_COMPLETE");
        i.putExtra("response",response);
        return i;
    }

    @Override
    public boolean isReport() {
        return false;
    }

    /**
     * Adds nothing of its own to the saved state.
     */
    @Override
    public String toXmlPlus() {
        return "";
    }
}
