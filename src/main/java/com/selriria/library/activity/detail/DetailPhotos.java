/*
 * The take, retake and pick actions start another activity. onActivityResult turns its result into
 * a private JPEG through importPhoto or save, then updates the Photos lists of images, notes and
 * orientations. position is the gallery index, and every edit maps it through
 * photos.adjustedPosition before touching those lists. refresh then re-syncs the gallery and the
 * large view. position and pendingUri are saved with the instance state so that a result arriving
 * after recreation can still find the camera's output entry.
 */
package com.selriria.library.activity.detail;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.AddNote;
import com.selriria.library.detail.Photos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes and manages the photos of a Photos detail: a large view of the selected photo over a
 * gallery of all of them (report photos first, view only), with retake, note, delete and rotate
 * for the local ones. Photos are copied into the app's private files, where uploads read them.
 * Also started by PerformTask with a default note in the "NOTE" extra.
 */
public class DetailPhotos extends DetailActivity {
	private static final String TAG = DetailPhotos.class.toString();

	/**
	 * TAKE and RETAKE both start the camera; a result for RETAKE replaces the current photo
	 * instead of adding one.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int RETAKE_PHOTO = 2;
	private static final int PICK_PHOTO = 3;
	private static final int ANNOTATE = 4;
	/**
	 * The longest side in pixels that an imported photo may keep; larger images are reduced by
	 * halving.
	 */
	private static final int MAX_SIZE = 1600;

	private Photos photos;
	private ImageSwitcher switcher;
	private Gallery gallery;
	private int position = 0;
	private Uri pendingUri = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.detail_photos);
		if (!hasDetail()) {
			return;
		}
		photos = (Photos) core.getDetail();
		if (getIntent().getStringExtra("NOTE") != null) {
			photos.setDefaultNote(getIntent().getStringExtra("NOTE"));
		}
		if (savedInstanceState != null) {
			// Restored so the same photo stays selected and a camera result can still find its
			// output entry.
			position = savedInstanceState.getInt("position");
			pendingUri = savedInstanceState.getParcelable("pendingUri");
		}

		switcher = (ImageSwitcher) findViewById(R.id.switcher);
		switcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(DetailPhotos.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return imageView;
			}
		});

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(photos.getImageAdapter(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				show(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				take(TAKE_PHOTO);
			}
		});
		findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				take(RETAKE_PHOTO);
			}
		});
		findViewById(R.id.annotate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DetailPhotos.this, AddNote.class);
				// The note of the selected photo is edited, with a limit of 255 characters.
				intent.putExtra("note", photos.getImageNotes().get(photos.adjustedPosition(position)));
				intent.putExtra("char_limit", 255);
				startActivityForResult(intent, ANNOTATE);
			}
		});
		findViewById(R.id.delete_take).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delete();
			}
		});
		findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rotate(-90);
			}
		});
		findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rotate(90);
			}
		});

		// The start position is clamped to the photos that exist. A restored 5 with 3 photos shows
		// 2, and with no photos it shows 0.
		show(Math.min(position, Math.max(photos.getQtyPhotos() - 1, 0)));
		// A first open with no photos goes straight to the camera; a recreated screen does not
		// launch it again.
		if (savedInstanceState == null && photos.getQtyPhotos() == 0) {
			take(TAKE_PHOTO);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
		outState.putParcelable("pendingUri", pendingUri);
	}

	private void show(int pos) {
		position = pos;
		photos.setBigImage(this, switcher, pos);
	}

	private void refresh(int pos) {
		photos.getImageAdapter(this).notifyDataSetChanged();
		// Clamped to a valid index; with no photos, max(0, -1) gives 0.
		pos = Math.max(0, Math.min(pos, photos.getQtyPhotos() - 1));
		if (photos.getQtyPhotos() > 0) {
			// The gallery is only moved when it has items.
			gallery.setSelection(pos);
		}
		show(pos);
	}

	/**
	 * The camera writes into a media store entry, which is copied and then removed; constraint
	 * "source" "2" picks an existing image instead.
	 */
	private void take(int requestCode) {
		// The "source" constraint is compared as the string "2".
		if ("2".equals(photos.getDetailType().findConstraint("source"))) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_PHOTO);
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// If no entry can be created, no EXTRA_OUTPUT is set, and the camera's result may
			// carry only a small bitmap in its "data" extra.
			pendingUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		} catch (Exception e) {
			Log.e(TAG, "no media store entry, using the camera's preview", e);
			pendingUri = null;
		}
		if (pendingUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
			// Lets the camera app write into the entry.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			// Reached when no activity can handle the capture intent.
			Toast.makeText(this, "No camera available.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!hasDetail()) {
			return;
		}
		if (requestCode == ANNOTATE) {
			if (resultCode == RESULT_OK && data != null) {
				photos.getImageNotes().set(photos.adjustedPosition(position), data.getStringExtra("note"));
			}
			return;
		}
		if (requestCode != TAKE_PHOTO && requestCode != RETAKE_PHOTO && requestCode != PICK_PHOTO) {
			return;
		}
		// A picked image comes from the result's data uri; a camera photo comes from the entry
		// made before launch.
		Uri source = requestCode == PICK_PHOTO ? (data != null ? data.getData() : null) : pendingUri;
		try {
			// The cancel check sits inside the try, so the finally block still removes the
			// camera's entry.
			if (resultCode != RESULT_OK) {
				return;
			}
			String fileName = System.currentTimeMillis() + ".jpg";
			int degrees;
			if (source != null) {
				degrees = importPhoto(source, fileName);
			} else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
				save((Bitmap) data.getExtras().get("data"), fileName);
				degrees = 0;
			} else {
				return;
			}
			// A retake deletes the old file and reuses its index. With no images it falls through
			// and adds the photo instead.
			if (requestCode == RETAKE_PHOTO && photos.getImages().size() > 0) {
				int index = photos.adjustedPosition(position);
				getFileStreamPath(photos.getImages().get(index)).delete();
				photos.getImages().set(index, fileName);
				photos.getPhotoOrientations().set(index, degrees);
				refresh(position);
			} else {
				photos.addPhoto(fileName, degrees);
				refresh(photos.getQtyPhotos() - 1);
			}
		} catch (IOException e) {
			Log.e(TAG, "photo", e);
			Toast.makeText(this, "Could not save the photo.", Toast.LENGTH_SHORT).show();
		} finally {
			// The entry is removed after every camera request whatever the outcome; a picked uri
			// is left untouched.
			if (requestCode != PICK_PHOTO && pendingUri != null) {
				getContentResolver().delete(pendingUri, null, null);
				pendingUri = null;
			}
		}
	}

	/**
	 * Copies the image into the private file, then rewrites it at most MAX_SIZE wide or high and
	 * upright; returns the rotation that was applied from its EXIF orientation.
	 */
	private int importPhoto(Uri uri, String fileName) throws IOException {
		File file = getFileStreamPath(fileName);
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("no data for " + uri);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[16384];
			int read;
			// Copies in 16 KB chunks until read returns 0 or -1.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
		int degrees;
		// EXIF is read from the copied file; any orientation other than the three rotations,
		// including flips, counts as 0.
		switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
			default: degrees = 0;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sample = 1;
		// The sample size doubles until the longest side divided by it is at most 1600. A
		// 4000x3000 photo gives 4000, then 2000, then 1000, so sample 4 and a 1000x750 result.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		// An image that is already small and upright keeps the plain copy as it is.
		if (sample == 1 && degrees == 0) {
			return 0;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			throw new IOException("not an image: " + uri);
		}
		// Rewritten upright as JPEG quality 90; the returned degrees record the rotation that was
		// applied.
		save(rotated(bitmap, degrees), fileName);
		return degrees;
	}

	private Bitmap rotated(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return the same object, so the source is recycled only when a new
		// bitmap was made.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	private void save(Bitmap bitmap, String fileName) throws IOException {
		OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
			// save always recycles the bitmap, so callers must not use it afterwards.
			bitmap.recycle();
		}
	}

	private void delete() {
		int index = photos.adjustedPosition(position);
		// If no local photo sits at the mapped index, nothing is deleted.
		if (index < 0 || index >= photos.getImages().size()) {
			return;
		}
		getFileStreamPath(photos.getImages().get(index)).delete();
		photos.getImages().remove(index);
		photos.getImageNotes().remove(index);
		// The orientations list may be shorter than the images list, so its removal is guarded.
		if (index < photos.getPhotoOrientations().size()) {
			photos.getPhotoOrientations().remove(index);
		}
		refresh(position);
	}

	private void rotate(int degrees) {
		int index = photos.adjustedPosition(position);
		if (index < 0 || index >= photos.getImages().size()) {
			return;
		}
		String fileName = photos.getImages().get(index);
		// Decoded at full size, with no sampling.
		Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(fileName).getAbsolutePath());
		if (bitmap == null) {
			return;
		}
		try {
			save(rotated(bitmap, degrees), fileName);
		} catch (IOException e) {
			Log.e(TAG, "rotate", e);
			return;
		}
		if (index < photos.getPhotoOrientations().size()) {
			Integer orientation = photos.getPhotoOrientations().get(index);
			// The file's pixels are rotated and the stored angle follows, with null read as 0.
			// From 0, turning left gives (0 - 90 + 360) % 360 = 270; then turning right gives 360
			// % 360 = 0.
			photos.getPhotoOrientations().set(index, ((orientation == null ? 0 : orientation) + degrees + 360) % 360);
		}
		refresh(position);
	}
}
