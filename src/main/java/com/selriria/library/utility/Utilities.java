package com.selriria.library.utility;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.Home;
import com.selriria.library.domain.HasId;
import com.selriria.library.domain.ReportType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the domain classes, parsers and screens.
 */
public final class Utilities {

	private static final String TAG = Utilities.class.toString();

	/** Date format of task (DateDetail) dates. Shared instance, so not thread-safe. */
	public static final DateFormat SDF = new SimpleDateFormat("M/d/yy", Locale.US);

	private Utilities() {
	}

	// XML and text

	private static String element(String name, Object value) {
		// The value is HTML-encoded and the element name is not. Booleans and numbers go through
		// toString, e.g. true gives <Completed>true</Completed>.
		return String.format("<%s>%s</%s>", name, TextUtils.htmlEncode(value.toString()), name);
	}

	/**
	 * Appends <name>value</name> with the value escaped; nothing is written for a null value, so
	 * the parser leaves the field unset when the XML is read back.
	 */
	public static void makeElement(StringBuilder sb, String name, Object value) {
		if (value != null) sb.append(element(name, value));
	}

	public static void makeElement(StringWriter sw, String name, Object value) {
		if (value != null) sw.append(element(name, value));
	}

	public static void makeCdataElement(StringBuilder sb, String name, String value) {
		// The value is not escaped. CDATA keeps markup characters such as < and & literal.
		if (value != null) sb.append(String.format("<%s><![CDATA[%s]]></%s>", name, value, name));
	}

	public static String encode(String s) {
		// A null input gives null. Spaces become '+', so "a b&c" gives "a+b%26c". If encoding
		// throws, the text is returned unencoded.
		if (s == null) return null;
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return s;
		}
	}

	/**
	 * Reads an attribute from a response such as <success reportStatus='Open'/>; null if absent.
	 */
	public static String getAttribute(String attr, String xml) {
		if (xml == null) return null;
		// The name is quoted, so regex characters in it are literal. The value may be in single or
		// double quotes and may contain neither. Only the first match counts.
		Matcher m = Pattern.compile(Pattern.quote(attr) + "\\s*=\\s*['\"]([^'\"]*)['\"]").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The XML posted to task/xmlEdit. The root must stay <Task>: UploadTask splices the photo info
	 * in before </Task>.
	 */
	public static String makeTaskXml(String reportId, String taskId, String taskTypeId, String userId,
			String assignedToId, String parentId, String dueDate, boolean completed, String completedDate,
			String note, Integer estimatedMinutes, Long started, boolean emailNotify, boolean textNotify) {
		StringBuilder b = new StringBuilder();
		b.append("<Task>");
		makeElement(b, "ReportId", reportId);
		makeElement(b, "TaskId", taskId);
		makeElement(b, "TaskTypeId", taskTypeId);
		makeElement(b, "UserId", userId);
		makeElement(b, "AssignedToId", assignedToId);
		makeElement(b, "ParentId", parentId);
		makeElement(b, "DueDate", dueDate);
		// Completed is always written because a boolean is never null. CompletedDate is written
		// only for a completed task.
		makeElement(b, "Completed", completed);
		if (completed) makeElement(b, "CompletedDate", completedDate);
		makeElement(b, "Note", note);
		makeElement(b, "EstimatedMinutes", estimatedMinutes);
		makeElement(b, "Started", started);
		makeElement(b, "EmailNotify", emailNotify);
		makeElement(b, "TextNotify", textNotify);
		b.append("</Task>");
		return b.toString();
	}

	/**
	 * A friendly label ("5 minutes ago", "Yesterday", "May 1") for a server timestamp such as
	 * 2024-05-01 10:22:33.0; the input is returned unchanged if it does not parse.
	 */
	public static String niceDate(String date) {
		try {
			// A new parser is made on each call because SimpleDateFormat is not thread-safe. A
			// null or unparsable date is caught and returned as it is. The parse uses the device's
			// time zone.
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).parse(date);
			return DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (Exception e) {
			return date;
		}
	}

	/** The current time in UTC, e.g. 2024-05-01 17:22:33 */
	public static String utcTime() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Set to UTC so the string does not depend on the device's zone.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	// files, network and images

	public static String readUrl(String url) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		// The 15 s limit covers only connecting. No read timeout is set here.
		connection.setConnectTimeout(15000);
		InputStream is = connection.getInputStream();
		try {
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return new String(readAll(is), "UTF-8");
		} finally {
			is.close();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static String readFile(String path) throws IOException {
		InputStream is = new FileInputStream(path);
		try {
			return new String(readAll(is), "UTF-8");
		} finally {
			is.close();
		}
	}

	public static String readFileOrNull(String path) {
		try {
			return readFile(path);
		} catch (Exception e) {
			// Any failure, including a missing file, gives null.
			return null;
		}
	}

	public static void writeStringToFile(File f, String s) {
		OutputStreamWriter w = null;
		try {
			// f is created or truncated. Errors are logged and not thrown, so the file may be left
			// partly written.
			w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			w.write(s);
		} catch (Exception e) {
			Log.e(TAG, "writeStringToFile " + f + ": " + e);
		} finally {
			try {
				if (w != null) w.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/** The path of the file name in the app's files directory. */
	public static String createFile(Context context, String name) {
		// Only a path is built. No file is created.
		return new File(context.getFilesDir(), name).getAbsolutePath();
	}

	/** The path of dir/name in the app's files directory; dir is created if needed. */
	public static String createFile(Context context, String dir, String name) {
		File d = new File(context.getFilesDir(), dir);
		// A failed mkdirs is only logged, and the path is still returned.
		if (!d.exists() && !d.mkdirs()) Log.e(TAG, "could not create " + d);
		return new File(d, name).getAbsolutePath();
	}

	/**
	 * Writes a temporary JPEG copy of src scaled to width (keeping the aspect ratio) at the given
	 * quality. The caller deletes it. Null if the image cannot be read or written.
	 */
	public static File createScaledImage(Context context, File src, int width, int quality) {
		FileOutputStream os = null;
		try {
			Bitmap bm = decodeFile(src, width);
			if (bm == null) return null;
			// Keeps the aspect ratio. For example, a 2000x1500 bitmap at width 800 gives 600.
			// Math.max keeps very wide images at least 1 pixel high.
			int height = Math.max(1, Math.round((float) bm.getHeight() * width / bm.getWidth()));
			Bitmap scaled = Bitmap.createScaledBitmap(bm, width, height, true);
			// Goes in the cache directory. The caller owns the file and must delete it.
			File out = File.createTempFile("scaled", ".jpg", context.getCacheDir());
			os = new FileOutputStream(out);
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, os);
			return out;
		} catch (Exception e) {
			Log.e(TAG, "createScaledImage: " + e);
			return null;
		} finally {
			try {
				if (os != null) os.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Decodes the image with the largest power-of-two sample size that keeps both sides at least
	 * requiredSize pixels. Null if it cannot be decoded.
	 */
	public static Bitmap decodeFile(File f, int requiredSize) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only pass reads the size without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			int w = o.outWidth, h = o.outHeight;
			int scale = 1;
			// For example, 4000x3000 with requiredSize 800 halves once to 2000x1500 (scale 2),
			// because 750 would fall below 800. If the bounds pass fails, the sizes are -1, scale
			// stays 1 and the decode below gives null.
			while (w / 2 >= requiredSize && h / 2 >= requiredSize) {
				w /= 2;
				h /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(f.getPath(), o2);
		} catch (Exception e) {
			Log.e(TAG, "decodeFile: " + e);
			return null;
		}
	}

	public static String getRealPathFromURI(Context context, Uri uri) {
		String[] proj = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		// When there is no cursor, such as for a file: URI, the URI's own path is used. An empty
		// cursor gives null.
		if (cursor == null) return uri.getPath();
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(proj[0])) : null;
		} finally {
			cursor.close();
		}
	}

	// app and UI

	/** The screen that opens after login. */
	public static Class<?> getHomeClass(Context context) {
		return Home.class;
	}

	/** The screen "home" goes back to. */
	public static Class<?> getDefaultHomeClass(Activity activity) {
		return getHomeClass(activity);
	}

	/** Anonymous citizen apps create an unregistered user instead of asking for a login. */
	public static boolean isCitizenApp(Context context) {
		// Trimmed and case-insensitive, so " Citizen " counts.
		return "citizen".equalsIgnoreCase(context.getString(R.string.user_type).trim());
	}

	public static String getVersionName(Context context) {
		try {
			// "" + keeps the result non-null, but a null versionName gives the text "null".
			return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** The index of the first item with this id (null matches null), or 0 when none matches. */
	public static int findById(List<? extends HasId> list, String id) {
		for (int i = 0; i < list.size(); i++) {
			String itemId = list.get(i).getId();
			if (itemId == null ? id == null : itemId.equals(id)) return i;
		}
		// A missing id also gives 0, which cannot be told from a match at index 0. An empty list
		// gives 0.
		return 0;
	}

	/**
	 * The chain of owning record types of rt, outermost first, following owner_; empty when rt has
	 * no owner.
	 */
	public static List<ReportType> getOwners(AppOrderApplication application, ReportType rt) {
		List<ReportType> owners = new ArrayList<ReportType>();
		String ownerId = rt == null ? null : rt.getOwner_();
		// The limit of 20 and the contains check below stop owner cycles. A blank owner id ends
		// the chain.
		while (ownerId != null && !ownerId.trim().equals("") && owners.size() < 20) {
			ReportType owner = application.findReportType(ownerId.trim());
			if (owner == null || owners.contains(owner)) break;
			// Inserting at the front puts the outermost owner first. For example, rt owned by B,
			// and B by A, gives [A, B].
			owners.add(0, owner);
			ownerId = owner.getOwner_();
		}
		return owners;
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		// View.setBackground exists only from API 16. Older devices use the deprecated setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
