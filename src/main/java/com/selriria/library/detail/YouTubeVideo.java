/*
 * Holds a video detail whose title and description are typed into an activity screen and whose
 * YouTube id is set separately. All three are packed into the inherited value string as
 * id###title###desc, which getValue unpacks back into the fields. The review row hides the plain
 * value text and adds a panel with the title, the description and, when a local video URI is set,
 * a thumbnail.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media.R;

import com.selriria.library.activity.detail.DetailYouTubeVideo;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.util.List;

public class YouTubeVideo extends Wrapper {
	private Uri uri = null;
	private String youTubeId = null;
	private String title = "";
	private String desc = "";
	
	/**
	 * Declared but not read anywhere in this class.
	 */
	public static final String YTV_DELIMITER = "*YTV*";
	public static final String DELIMITER = "###";

	public YouTubeVideo(DetailType dt) {
		super(dt);
		activityClass = DetailYouTubeVideo.class;
		
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	public String getYouTubeId() {
		return youTubeId;
	}
	
	/**
	 * Setting an id drops any local URI, so the review shows no thumbnail, and the packed value is
	 * rebuilt with the current title and description.
	 */
	public void setYouTubeId(String id) {
		youTubeId = id;
		uri = null;
		value = youTubeId + DELIMITER + title + DELIMITER + desc;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public boolean getValue(Activity ctx) {
		if (value == null) {
			return false;
		}
		// "###" holds no regex metacharacters, so split matches it literally, e.g.
		// "abc###Trip###none" yields id "abc", title "Trip", desc "none".
		String [] values = value.split(DELIMITER);
		if (values.length > 0) {
			// A value written without an id starts with the delimiter, so the first element is
			// empty and the id becomes "".
			youTubeId = values[0];
		}
		if (values.length > 1) {
			title = values[1];
		}
		if (values.length > 2) {
			desc = values[2];
		}

		return true;
	}

	@Override
	public void setValue(Activity ctx) {
		EditText edit = (EditText) ctx.findViewById(R.id.title);
		title = edit.getText().toString();
		// Blank title or description fields are stored as "none" so each packed part has text.
		if (title == null || title.trim().equals("")) {
			title = "none";
		}
		edit = (EditText) ctx.findViewById(com.selriria.AppOrder.R.id.description);
		desc = edit.getText().toString();
		if (desc == null || desc.trim().equals("")) {
			desc = "none";
		}

		value = null;
		if (youTubeId != null) {
			value = youTubeId + DELIMITER + title + DELIMITER + desc;			
		}
		else {
			value = DELIMITER + title + DELIMITER + desc;
		}
	}
	
	@Override
	public String getValueText(Activity ctx) {
		return String.format("%s\n%s", title, desc);
	}
	
	@Override
	public List<View> getReview(AppCompatActivity ctx) {
		// Relies on the inherited review returning at least one row; the first row receives the
		// video panel.
		List<View> reviews = super.getReview(ctx);
		View review = reviews.get(0);
		review.findViewById(com.selriria.AppOrder.R.id.value).setVisibility(View.GONE);
		View right = View.inflate(ctx, com.selriria.AppOrder.R.layout.review_video_right, null);
		if(uri != null) {
			String path = Utilities.getRealPathFromURI(ctx, uri);
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, 
				MediaStore.Images.Thumbnails.MINI_KIND);
			ImageView thumbnailView = (ImageView)right.findViewById(com.selriria.AppOrder.R.id.thumbnail);
			thumbnailView.setImageBitmap(thumbnail);
		}
		((TextView)right.findViewById(R.id.title)).setText(title);
		((TextView)right.findViewById(com.selriria.AppOrder.R.id.description)).setText(desc);		
		((ViewGroup)review.findViewById(androidx.legacy.v4.R.id.right)).addView(right);

		return reviews;
	}
}
