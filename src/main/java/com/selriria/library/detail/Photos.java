/*
 * Manages the photos of one detail field. It joins photos already stored on the report, which are
 * fetched by URL, with local photo files kept in the app's private file storage. Every position
 * runs over the report photos first and then the local ones, and adjustedPosition maps a position
 * back to a local index. The local photos keep parallel lists of file name, note and orientation,
 * all appended together by addPhoto; thumbnails, when set, are indexed the same way. getReview
 * builds a summary row from the shared ImageAdapter, setBigImage shows one photo with its edit
 * controls, and reset deletes the local files before clearing the lists.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ViewPhotos;
import com.selriria.library.activity.Web;
import com.selriria.library.activity.detail.DetailPhotos;
import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;
import com.selriria.library.fragment.dialog.PhotoDialog;
import com.selriria.library.utility.Gallery;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Photos extends Wrapper implements ImageHolder {
    private static final String TAG = Photos.class.toString();
    /**
     * Most photos getReview shows inline; when there are more, a button labelled with the total
     * opens the full list.
     */
    private static final int MAX_DISPLAY_PHOTOS = 2;
    /**
     * File names resolved through getFileStreamPath, one per local photo. Index i here belongs
     * with index i of photoNotes and photoOrientations.
     */
    protected List<String> photos = new ArrayList<String>();
    protected List<String> photoNotes = new ArrayList<String>();
    protected List<Integer> photoOrientations = new ArrayList<Integer>();
    private ImageAdapter imageAdapter;
    /**
     * Optional pre-decoded bitmaps for the local photos, indexed like photos. When non-empty,
     * setImage uses them instead of decoding the file.
     */
    private List<Bitmap> thumbNails = new ArrayList<Bitmap>();
    private String PHOTO_SUFFIX = ".640.jpg";
    /**
     * Report being edited, set by getReview or setValue. Its photos for this detail type's id come
     * before the local ones in every combined position; while it is null, positions index the
     * local photos directly.
     */
    private Report report;
    /**
     * Note given to each photo added later by addPhoto; it stays null unless setDefaultNote is
     * called.
     */
    private String defaultNote = null;

    public Photos(DetailType detailType) {
        super(detailType);
        activityClass = DetailPhotos.class;
    }

    /**
     * Combined total, for example 3 report photos plus 2 local files gives 5. The adapter's count
     * and the required check both use this number.
     */
    public int getQtyPhotos(){
        if (report != null){
            return getImages().size() + report.getPhotos(detailType.getId().toString()).size();
        } else {
            return getImages().size();
        }
    }

    @Override
    public String required(Activity activity) {
        // A required field needs at least one photo, stored in the report or taken here.
        return getDetailType().getRequired() && getQtyPhotos() == 0 ? "A photo is required." : null;
    }

    @Override
    public List<String> getImages(){
        return photos;
    }

    public List<Bitmap> getThumbNails() {
        return thumbNails;
    }

    public void setThumbNails(List<Bitmap> thumbNails) {
        this.thumbNails = thumbNails;
    }

    /**
     * Reads the report from the working report type before building anything, so the adapter's
     * count and positions match that report. It shows up to MAX_DISPLAY_PHOTOS image rows, each
     * with its note, inside the row returned by getRowWithName.
     */
    @Override
    public List<View> getReview(final AppCompatActivity activity) {

        final AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        this.report = app.getWorkingReportType().getReport();

        List<View> result = new ArrayList<View>();
        ViewGroup holder = getRowWithName(activity);
        LinearLayout gallery = new LinearLayout(activity);
        LinearLayout.LayoutParams liParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gallery.setLayoutParams(liParm);
        gallery.setOrientation(LinearLayout.VERTICAL);

        // Creates the shared adapter or rebinds it to this activity; the loop below reads the
        // field rather than the return value.
        getImageAdapter(activity);

        for (int i = 0; i < Math.min(imageAdapter.getCount(), MAX_DISPLAY_PHOTOS); i++){
            LinearLayout li = new LinearLayout(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            li.setLayoutParams(layoutParams);
            li.setGravity(Gravity.CENTER_VERTICAL);
            li.setOrientation(LinearLayout.HORIZONTAL);
            gallery.addView(li);

            // The parent is a plain LinearLayout, not the utility Gallery, so getView takes the
            // detail path: a 640-sized image with tap and long-press handlers.
            li.addView(imageAdapter.getView(i, null, gallery));
            TextView t = new TextView(activity);
            t.setTextColor(activity.getResources().getColor(android.R.color.primary_text_light));
            // Notes only cover local photos, so a report photo's row has no note and its text
            // stays empty.
            if (adjustedPosition(i) >= 0 && adjustedPosition(i) < photoNotes.size()){
                t.setText(photoNotes.get(adjustedPosition(i)));
            }
            li.addView(t);
        }

        // For example, with 5 photos the first two are shown, followed by a button reading "5
        // photos".
        if (imageAdapter.getCount() > MAX_DISPLAY_PHOTOS){
            final View more_detail_button = View.inflate(activity, R.layout.more_detail_button, null);
            View more_text = more_detail_button.findViewById(R.id.more_text);
            ((TextView)more_text).setText(String.format("%d photos", imageAdapter.getCount()));
            more_detail_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ViewPhotos.class);
                    app.getWorkingReportType().setCurrent(Photos.this);
                    activity.startActivity(intent);
                }
            });
            gallery.addView(more_detail_button);
        }

        ((ViewGroup)holder.findViewById(androidx.legacy.v4.R.id.right)).addView(gallery);

        result.add(holder);
        return result;
    }

    /**
     * Adds itself before the superclass adds its own holders, so this wrapper comes first in the
     * result.
     */
    @Override
    protected void findImageHolders(List<ImageHolder> result) {
        result.add(this);
        super.findImageHolders(result);
    }

    /**
     * A single adapter is kept across activities and only its context is swapped. It lasts until
     * releaseImageAdapter, which releaseActivityData calls, sets it back to null.
     */
    public ImageAdapter getImageAdapter(AppCompatActivity core) {
        if (imageAdapter == null) {
            imageAdapter = new ImageAdapter(core);
        } else {
            imageAdapter.setContext(core);
        }

        return imageAdapter;
    }

    public void releaseImageAdapter() {
        imageAdapter = null;
    }



    /**
     * Its count is getQtyPhotos, and each item and id is simply the position. Positions below
     * reportPhotosSize are report photos; the rest are local files.
     */
    public class ImageAdapter extends BaseAdapter {
        private AppCompatActivity mContext;

        public ImageAdapter(AppCompatActivity c) {
            mContext = c;
        }

        public void setContext(AppCompatActivity context){
            this.mContext = context;
        }


        public int getCount() {
            return getQtyPhotos();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A utility Gallery parent gets a fresh framed image at size 90 with no view reuse. Any
         * other parent gets the detail layout at size 640.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (parent instanceof Gallery) {
                return getGalleryView(position);
            } else {
                return getDetailView(position, convertView);
            }
        }

        private View getGalleryView(int position){
            ImageView imageView = new ImageView(mContext);

            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new android.widget.Gallery.LayoutParams(android.widget.Gallery.LayoutParams.WRAP_CONTENT, android.widget.Gallery.LayoutParams.WRAP_CONTENT));
            imageView.setBackgroundResource(R.drawable.picture_frame);

            setImage(mContext, imageView, position, 90);

            return imageView;
        }

        private View getDetailView(final int position, View convertView){

            if (position > getCount()){
                return null;
            }
            View view = convertView;

            // A recycled view is reused, but its listeners are set again every time so they
            // capture the current position.
            if (view == null) {
                view = View.inflate(mContext, R.layout.detail_photo, null);

            }

            // A tap opens the photo URL in the Web activity with zoom and photo flags, adding the
            // report's counter as the subject when a report exists.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent;

                    Log.d(TAG, "image " + position);

                    String image_url = photoUrl(position);
                    myIntent = new Intent(mContext, Web.class);
                    myIntent.putExtra("url", image_url);
                    myIntent.putExtra("noTitleBar", "true");
                    myIntent.putExtra("zoom", true);
                    myIntent.putExtra("photo", true);
                    if (report != null) {
                        myIntent.putExtra("subject", report.getCounter());
                    }

                    mContext.startActivity(myIntent);
                }

            });
            view.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            FragmentManager fm = mContext.getSupportFragmentManager();
                            // A long press opens PhotoDialog on the same URL. Any exception from
                            // show is only printed, and the press still returns true.
                            PhotoDialog dialog = new PhotoDialog(photoUrl(position), report != null ? report.getCounter() : null);
                            try {
                                dialog.show(fm, "");
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
            );
            ImageView imageView = ((ImageView) view.findViewById(R.id.detailSelectIcon));
            setImage(mContext, imageView, position, 640);
            return view;
        }

        /**
         * Report photos give their 640 URL; local photos give a file URI in app storage. For
         * example, with 2 report photos, position 3 is local photo index 1.
         */
        private String photoUrl(int position){
            String image_url;

            if (position < reportPhotosSize()) {
                Photo photo = report.getPhotos(detailType.getId().toString()).get(position);
                image_url = photo.getUrl(mContext, 640);
            } else {
                String fileName = getImages().get(position - reportPhotosSize());
                image_url = mContext.getFileStreamPath(fileName).toURI().toString();
            }

            return image_url;
        }
    }

    /**
     * Report photos are fetched by the application's drawable manager at the requested size. For
     * that path the context must be an Activity, because of the cast. Local photos come from
     * thumbNails when that list has entries, and are otherwise decoded from their file.
     */
    private void setImage(Context mContext, ImageView mImageView, int position, int size) {
        if (position < reportPhotosSize()) {
            Photo photo = report.getPhotos(detailType.getId().toString()).get(position);
            String url = photo.getUrl(mContext, size);
            ((AppOrderApplication)((Activity)mContext).getApplication()).getDrawableManager().fetchDrawableOnThread(url, mImageView, false);
        } else {
            // A non-empty thumbnail list is indexed like photos, so it needs a bitmap at every
            // local index this method is asked for.
            if (getThumbNails().size() > 0) {
                mImageView.setImageDrawable(new BitmapDrawable(null, getThumbNails().get(position - reportPhotosSize())));
            } else {
                if (getImages().size() > 0) {
                    mImageView.setImageBitmap(Utilities.decodeFile(mContext.getFileStreamPath(getImages().get(position - reportPhotosSize())), 60));
                } else {
                    Log.d(TAG, "no photos");
                }
            }
        }
    }

    /**
     * Report photo count for this detail type's id, or 0 when no report is set, so every position
     * falls on the local list.
     */
    private int reportPhotosSize(){
        return report == null ? 0 : report.getPhotos(detailType.getId().toString()).size();
    }

    /**
     * Deletes each local file from app storage, logging any that fail, then clears the lists.
     * Report photos are left untouched.
     */
    public void reset(Context mContext) {
        super.reset(mContext);
        for (String file: photos) {
            if (!mContext.getFileStreamPath(file).delete()) {
                Log.e(TAG, "could not delete " + file);
            }
        }

        // clear assigns new lists rather than emptying the old ones, so a list fetched earlier
        // through getImages or getPhotoOrientations keeps its old contents.
        clear();
    }

    /**
     * Empties the local photos with their notes, orientations and thumbnails.
     */
    public void clear() {
        photos = new ArrayList<String>();
        photoNotes = new ArrayList<String>();
        photoOrientations = new ArrayList<Integer>();
        thumbNails = new ArrayList<Bitmap>();
    }

    /**
     * Same total as getQtyPhotos, with a plural ending: 1 gives "1 photo" and 0 gives "0 photos".
     */
    @Override
    public String getValueText(Activity activity) {
        int n = photos.size();
        if (report != null){
            n += report.getPhotos(detailType.getId().toString()).size();
        }
        return String.format("%d photo%s", n , n == 1 ? "" : "s");
    }

    /**
     * Only stores the report. When details is null it returns first, and whatever report was held
     * before stays.
     */
    @Override
    protected void setValue(Map<String,Detail> details, Report report){
        if (details == null){
            return;
        }
        this.report = report;

    }

    /**
     * Adds nothing to the data for this detail.
     */
    @Override
    public void toXML(StringBuilder data) {

    }

    /**
     * Turns a combined position into a local index. Report photos come out negative: with 3 report
     * photos, position 4 becomes 1 and position 1 becomes -2.
     */
    public int adjustedPosition(int position) {
        if (report == null){
            return position;
        }
        return position - report.getPhotos(detailType.getId().toString()).size();
    }

    /**
     * Retake is shown unless the "source" constraint is "2", and annotate unless "noteButton" is
     * set to something other than "1". Delete and the two rotate buttons are shown first, then the
     * photo's origin decides what stays.
     */
    public void setBigImage(Activity activity, ImageSwitcher imageSwitcher, int position)  {

        if (getDetailType().findConstraint("source") == null || !getDetailType().findConstraint("source").equals("2")){
            activity.findViewById(R.id.retake).setVisibility(View.VISIBLE);
        }
        if (getDetailType().findConstraint("noteButton") == null || getDetailType().findConstraint("noteButton").equals("1")){
            activity.findViewById(R.id.annotate).setVisibility(View.VISIBLE);
        }
        activity.findViewById(R.id.delete_take).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.rotate_left).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.rotate_right).setVisibility(View.VISIBLE);

        if (report != null){
            // A report photo is loaded from its URL, and all five edit controls are hidden before
            // returning.
            if (position < report.getPhotos(detailType.getId().toString()).size()) {
                String image_url = report.getPhotos(detailType.getId().toString()).get(position).getUrl(activity, 640);
                ((AppOrderApplication) activity.getApplication()).getDrawableManager().fetchDrawableOnThread(image_url, imageSwitcher);
                activity.findViewById(R.id.retake).setVisibility(View.GONE);
                activity.findViewById(R.id.annotate).setVisibility(View.GONE);
                activity.findViewById(R.id.delete_take).setVisibility(View.GONE);
                activity.findViewById(R.id.rotate_left).setVisibility(View.GONE);
                activity.findViewById(R.id.rotate_right).setVisibility(View.GONE);
                return ;
            }
            // From here on, position indexes the local photos list.
            position -= report.getPhotos(detailType.getId().toString()).size();
        }

        Log.i(TAG, "setBigImage " + position + ", " + report);

        // Zero photos in total shows the placeholder drawable with all controls hidden; otherwise
        // the local file is loaded by its storage path.
        if (getQtyPhotos() == 0){
            imageSwitcher.setImageDrawable(null);

            activity.findViewById(R.id.retake).setVisibility(View.GONE);
            activity.findViewById(R.id.annotate).setVisibility(View.GONE);
            activity.findViewById(R.id.delete_take).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_left).setVisibility(View.GONE);
            activity.findViewById(R.id.rotate_right).setVisibility(View.GONE);

            imageSwitcher.setImageResource(R.drawable.vector_landscape);
        } else {
            imageSwitcher.setImageURI(
                    Uri.parse(
                            activity.getFileStreamPath(photos.get(position)).toString()
                    )
            );
        }
    }

    @Override
    public List<String> getImageNotes() {
        return photoNotes;
    }

    @Override
    public void releaseActivityData() {
        releaseImageAdapter();
    }

    public String getDefaultNote() {
        return defaultNote;
    }

    public void setDefaultNote(String defaultNote) {
        this.defaultNote = defaultNote;
    }

    /**
     * Appends to all three parallel lists so they stay the same length. The note is the default
     * note as it is at the moment of the call.
     */
    public void addPhoto(String photoName, Integer rotate) {
        photos.add(photoName);
        photoNotes.add(defaultNote);
        photoOrientations.add(rotate);
    }

    public List<Integer> getPhotoOrientations() {
        return photoOrientations;
    }

    public void setPhotoOrientations(List<Integer> photoOrientations) {
        this.photoOrientations = photoOrientations;
    }

    /**
     * Shows combined position 0, which is the first report photo if there is one, as a 100 by 100
     * icon at size 90.
     */
    @Override
    public void maybeAddIcon(Activity activity, ViewGroup rowWithName) {
        ImageView imageView = (ImageView)rowWithName.findViewById(androidx.media.R.id.icon);
        setImage(activity, imageView, 0, 90);
        imageView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        params.width = 100;
        params.height = 100;
        imageView.setLayoutParams(params);
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_menu_camera;
    }

    @Override
    public Wrapper getWrapper() {
        return this;
    }

}
