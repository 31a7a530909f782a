/*
 * Lets the user record or pick a video, edit its title and description, and upload it to YouTube
 * for the current YouTubeVideo detail. Click handlers start the camera, the content picker or the
 * upload. onActivityResult either stores the returned video URI in the detail or, once an account
 * has been chosen, starts the upload again. showVideo redraws the thumbnail, the status text and
 * the upload button from the detail and the uploading flag. upload sets that flag on the UI
 * thread, and its worker thread clears it there again after storing the returned YouTube id or
 * reporting a failure.
 */
package com.selriria.library.activity.detail;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.selriria.AppOrder.R;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.utility.Auth;
import com.selriria.library.utility.Utilities;
import com.selriria.library.utility.YouTubeVideoUpload;

import java.io.InputStream;

/**
 * Records or picks a video for a YouTubeVideo detail, with its title and description, and
 * uploads it to YouTube with the chosen Google account; the detail then keeps the video id.
 */
public class DetailYouTubeVideo extends DetailActivity {
	private static final String TAG = DetailYouTubeVideo.class.toString();

	/**
	 * Request codes that onActivityResult tells apart; PICK_ACCOUNT comes back from the account
	 * chooser opened by upload.
	 */
	private static final int RECORD_VIDEO = 1;
	private static final int PICK_VIDEO = 2;
	private static final int PICK_ACCOUNT = 3;

	private Auth auth;
	/**
	 * True from the start of an upload until its worker thread has reported back; it blocks a
	 * second upload and keeps the upload button disabled.
	 */
	private boolean uploading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.youtube_video);
		// Without a detail no listeners and no Auth are set up, so the other handlers check
		// hasDetail before using them.
		if (!hasDetail()) {
			return;
		}
		auth = new Auth(this);
		findViewById(R.id.recordVideo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), RECORD_VIDEO);
			}
		});
		findViewById(R.id.chooseVideo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK_VIDEO);
			}
		});
		findViewById(R.id.uploadVideo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upload();
			}
		});
	}

	private YouTubeVideo getVideo() {
		return (YouTubeVideo) core.getDetail();
	}

	private void start(Intent intent, int requestCode) {
		try {
			// Any failure to launch, such as no app handling the intent, only shows a toast, and
			// no result will arrive for that request code.
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Toast.makeText(this, "No application available.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The core has loaded title and description from the detail's value by now.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!hasDetail()) {
			return;
		}
		// A stored title or description of "none" is shown as an empty field.
		YouTubeVideo video = getVideo();
		((EditText) findViewById(R.id.title)).setText("none".equals(video.getTitle()) ? "" : video.getTitle());
		((EditText) findViewById(R.id.description)).setText("none".equals(video.getDesc()) ? "" : video.getDesc());
		showVideo();
	}

	private void showVideo() {
		YouTubeVideo video = getVideo();
		ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
		TextView status = (TextView) findViewById(R.id.videoStatus);
		// A local URI takes precedence over an id: a picked video that is not yet uploaded shows
		// its thumbnail, which stays empty when no file path can be resolved for the URI.
		if (video.getUri() != null) {
			String path = Utilities.getRealPathFromURI(this, video.getUri());
			Bitmap bitmap = path != null ? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND) : null;
			thumbnail.setImageBitmap(bitmap);
			status.setText("Not uploaded");
		} else if (video.getYouTubeId() != null && !video.getYouTubeId().equals("")) {
			thumbnail.setImageBitmap(null);
			status.setText("Uploaded: " + video.getYouTubeId());
		} else {
			thumbnail.setImageBitmap(null);
			status.setText("No video");
		}
		// Upload is possible only when there is a local video and no upload is running.
		findViewById(R.id.uploadVideo).setEnabled(video.getUri() != null && !uploading);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data change nothing.
		if (!hasDetail() || resultCode != RESULT_OK || data == null) {
			return;
		}
		if ((requestCode == RECORD_VIDEO || requestCode == PICK_VIDEO) && data.getData() != null) {
			getVideo().setUri(data.getData());
		} else if (requestCode == PICK_ACCOUNT) {
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			// With an account chosen, the upload that asked for it is tried again; a null name
			// leaves the account unset.
			if (accountName != null) {
				auth.setAccount(this, accountName);
				upload();
			}
		}
	}

	private void upload() {
		final YouTubeVideo video = getVideo();
		if (uploading || video.getUri() == null) {
			return;
		}
		// Without a selected account, the chooser is opened first and upload returns; the
		// PICK_ACCOUNT result then calls upload again.
		if (auth.getCredential().getSelectedAccountName() == null) {
			start(auth.getCredential().newChooseAccountIntent(), PICK_ACCOUNT);
			return;
		}
		// setValue runs on the UI thread before the worker thread reads the title, description and
		// URI from the detail.
		video.setValue(this);
		uploading = true;
		showVideo();
		final TextView status = (TextView) findViewById(R.id.videoStatus);
		status.setText("Uploading...");
		new Thread() {
			public void run() {
				String id = null;
				try {
					YouTube youtube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(),
							JacksonFactory.getDefaultInstance(), auth.getCredential())
							.setApplicationName(getString(R.string.app_name)).build();
					// The length is read from a separate descriptor that is closed at once, then
					// passed to the uploader together with a fresh stream.
					AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(video.getUri(), "r");
					long length = fd.getLength();
					fd.close();
					InputStream in = getContentResolver().openInputStream(video.getUri());
					try {
						id = YouTubeVideoUpload.upload(youtube, in, length, getString(R.string.app_name),
								video.getTitle(), video.getDesc(), new MediaHttpUploaderProgressListener() {
									@Override
									public void progressChanged(final MediaHttpUploader uploader) {
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													// The fraction is truncated to a whole percent, e.g.
													// 0.437 becomes "Uploading 43%".
													status.setText(String.format("Uploading %d%%", (int) (uploader.getProgress() * 100)));
												} catch (Exception e) {
													// progress is unknown before the upload starts
												}
											}
										});
									}
								});
					} finally {
						in.close();
					}
				} catch (Throwable e) {
					// includes a missing sign-in service when the token is fetched
					Log.e(TAG, "upload", e);
				}
				// id stays null on any failure, which the UI thread then reports as a failed
				// upload.
				final String youTubeId = id;
				runOnUiThread(new Runnable() {
					public void run() {
						uploading = false;
						if (youTubeId != null) {
							video.setYouTubeId(youTubeId);
						} else {
							Toast.makeText(DetailYouTubeVideo.this, "Upload failed.", Toast.LENGTH_LONG).show();
						}
						// The flag and the detail are updated even while the screen is closing;
						// only the views are skipped then.
						if (!isFinishing()) {
							showVideo();
						}
					}
				});
			}
		}.start();
	}
}
