package com.selriria.library.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads drawables from URLs on a background thread and keeps them in memory by URL. One instance
 * is held by the application.
 */
public class DrawableManager {
	private static final String TAG = DrawableManager.class.toString();

	/**
	 * Synchronized because the fetch threads and the main thread both use it. Entries are never
	 * removed.
	 */
	private final Map<String, Drawable> drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public Drawable fetchDrawable(String url) {
		Drawable d = drawableMap.get(url);
		// When two threads miss the same url at once, each downloads it and the later put replaces
		// the earlier one.
		if (d != null) return d;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			InputStream is = connection.getInputStream();
			try {
				d = Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
			// A failed decode is not cached, so the next call tries again.
			if (d != null) drawableMap.put(url, d);
		} catch (Exception e) {
			Log.e(TAG, "fetchDrawable failed: " + url + " " + e);
		}
		// Null when the download or the decode fails.
		return d;
	}

	public void fetchDrawableOnThread(String url, ImageView imageView) {
		fetchDrawableOnThread(url, imageView, true);
	}

	/**
	 * Sets the drawable at url on the view once loaded. clear empties the view first. The view is
	 * tagged with the url, so a recycled row that now shows another url is left alone.
	 */
	public void fetchDrawableOnThread(final String url, final ImageView imageView, boolean clear) {
		if (url == null || imageView == null) return;
		// The tag is set before any early return, so a load still pending for a previous url sees
		// the change and leaves the view alone.
		imageView.setTag(url);
		Drawable cached = drawableMap.get(url);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		// With clear false, the old image stays until the new one arrives.
		if (clear) imageView.setImageDrawable(null);
		new Thread() {
			@Override
			public void run() {
				final Drawable d = fetchDrawable(url);
				// The view is changed only on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (d != null && url.equals(imageView.getTag())) imageView.setImageDrawable(d);
					}
				});
			}
		}.start();
	}

	/**
	 * There is no cache shortcut here, but fetchDrawable returns a cached drawable without
	 * downloading.
	 */
	public void fetchDrawableOnThread(final String url, final ImageSwitcher imageSwitcher) {
		if (url == null || imageSwitcher == null) return;
		imageSwitcher.setTag(url);
		new Thread() {
			@Override
			public void run() {
				final Drawable d = fetchDrawable(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (d != null && url.equals(imageSwitcher.getTag())) imageSwitcher.setImageDrawable(d);
					}
				});
			}
		}.start();
	}

	/** The drawable resource tinted with a colour such as "#77RRGGBB". */
	public Drawable tintDrawable(Context context, int resId, String color) {
		// mutate() keeps the tint from changing other drawables loaded from the same resource.
		Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(context, resId)).mutate();
		// In "#77RRGGBB", 0x77 = 119 of 255 alpha, about 47%. A malformed colour makes parseColor
		// throw.
		DrawableCompat.setTint(d, Color.parseColor(color));
		return d;
	}
}
