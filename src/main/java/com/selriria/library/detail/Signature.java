/*
 * Holds a hand-drawn signature captured in the Signature activity. The activity reports a drawing
 * through setDrew, and setValue then copies the drawing view's cache into a bitmap and saves it as
 * a JPEG in app-private storage, keeping the file name in filePath. The file reaches the report
 * through the ImageHolder methods rather than the XML output. The review row and the list icon
 * show thumbnails decoded from the same file.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.v4.R;

import com.selriria.library.detail.detail.ImageHolder;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Signature extends Wrapper implements ImageHolder {

	private static final String TAG = Signature.class.toString();
	
	/**
	 * Set by the activity through setDrew. It controls both the required check and whether
	 * setValue saves anything.
	 */
	private boolean drew = false;
	private String filePath = null; // file name of signature jpg
	
	public Signature(DetailType detailType) {
		super(detailType);
		this.activityClass = com.selriria.library.activity.detail.Signature.class;

	}

	public void setDrew(boolean drew) {
		this.drew = drew;
	}

	@Override
	public String required(Activity activity) {
		if (getDetailType().getRequired() && !drew) {
			return (String.format("%s is required.", getDetailType().getName()));
		}
		return null;
	}

	@Override
	public void setValue(Activity activity) {

		// If nothing was drawn, no file is written and any earlier filePath is kept.
		if (!drew) {
			return;
		}

		// The cast means setValue must be called with the Signature activity.
		com.selriria.library.activity.detail.Signature signature = (com.selriria.library.activity.detail.Signature) activity;
		com.selriria.library.activity.detail.Signature.MyView view = signature.getMyView();
		
		// The cache is built on demand and can still be null, in which case nothing is saved.
		view.buildDrawingCache();
		if (view.getDrawingCache() == null) {
			Log.e(TAG, "drawing cache is null");
			return;
		}
		
		// The copy makes a bitmap separate from the view's cache, and RGB_565 has no alpha
		// channel. Only this copy is recycled at the end.
		Bitmap bm = view.getDrawingCache().copy(Bitmap.Config.RGB_565, true);

		if (bm == null) {
			Log.e(TAG, "drawing cache is null");
			return;
		}
		
		// Each save picks a new name from the current time in milliseconds, and an earlier file is
		// not removed here.
		filePath = System.currentTimeMillis() + ".jpg";

		FileOutputStream ostream = null;
		try {
			ostream = activity.openFileOutput(filePath, Context.MODE_PRIVATE);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			long len = activity.getFileStreamPath(filePath).length();
			Log.d(TAG, "signature - wrote bytes: " + len);
		} catch (Exception e) {
			// On any failure the name is cleared, so no image is reported for a file that may be
			// incomplete.
			filePath = null;
			Log.e(TAG, e.toString());
		} finally {
			bm.recycle();
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException e) {
				}
			}

		}
	}

	@Override
	public List<View> getReview(AppCompatActivity context) {

		List<View> content = new ArrayList<View>();
		ViewGroup viewGroup = getRowWithName(context);
		content.add(viewGroup);
		if (filePath != null) {
			Log.d(TAG, "filePath: " + filePath);
			// The thumbnail is decoded with 150 as the size argument, compared with 60 for the
			// list icon.
			Bitmap bm = Utilities.decodeFile(context.getFileStreamPath(filePath), 150);
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bm);
	        ViewGroup right = (ViewGroup) viewGroup.findViewById(R.id.right);
			right.addView(imageView);
		}
		return content;
	}

	
    /*
     * Several methods relating to image handling.
     */
    
    @Override
    protected void findImageHolders(List<ImageHolder> imageHolders) {
    	// register this detail as an image holder
    	imageHolders.add(this);
    	// This detail registers itself, then the inherited search goes on.
    	super.findImageHolders(imageHolders);
    }
    
	/**
	 * Holds at most one entry, the saved signature file.
	 */
	public List<String> getImages() {
		List<String> images = new ArrayList<String>();
		/* if image exists, add it to the list */
		if (filePath != null) {	
		    images.add(filePath);
		}
		return images;
	}
	
	@Override
	public void toXML(StringBuilder sb) {
		// do nothing, signature saved as separate image
	}
	
	@Override
	public List<String> getImageNotes() {
		List<String> imageNotes = new ArrayList<String>();
		// One null note is added per image, so this list always has the same length as getImages.
		if (filePath != null) {
			imageNotes.add(null);
		}
		return imageNotes;
	}
	 
	@Override
	public void maybeAddIcon(Activity activity, ViewGroup view) {
		// The icon stays visible even with no saved file, and it is then shown at a fixed 100 by
		// 100 pixels. The cast requires the icon's parent to be a LinearLayout.
		ImageView imageView = (ImageView) view.findViewById(androidx.media.R.id.icon);
		
		if (filePath != null) {			
			imageView.setImageBitmap(Utilities.decodeFile(activity.getFileStreamPath(filePath), 60));
		} 
		imageView.setVisibility(View.VISIBLE);
				
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
		params.width = 100;
		params.height = 100;
		imageView.setLayoutParams(params);

	}

	@Override
	public Wrapper getWrapper() {
		return this;
	}
	
}
