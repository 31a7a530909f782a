/*
 * Describes one photo attached to a report and builds the URL used to view it. getUrl picks the
 * source. When an S3 key is set, it asks the AWS SDK for a presigned URL on the configured bucket.
 * Otherwise it builds a path under the app's server URL from the photo id. The S3 branch keeps the
 * last URL, its size and its expiry time on the instance, so repeated calls for the same size
 * reuse that URL until it lapses.
 */
package com.selriria.library.domain;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.selriria.AppOrder.R;

import java.util.Date;

public class Photo 
{
	String id;
    String detailTypeId;
    String note;
	/**
	 * Key of the image in the bucket; a null or blank key means the photo is served from the app
	 * server instead.
	 */
	String s3id;
	/**
	 * Cache of the last signed URL; it is valid only for s3photoUrlSize and until
	 * s3photoUrlExpires, in epoch milliseconds.
	 */
	String s3photoUrl;
	int s3photoUrlSize;
	long s3photoUrlExpires;

	private String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDetailTypeId() {
		return detailTypeId;
	}

	public void setDetailTypeId(String detailTypeId) {
		this.detailTypeId = detailTypeId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getS3id() {
		return s3id;
	}

	public void setS3id(String s3id) {
		this.s3id = s3id;
	}

	public String getUrl(Context context, int size)
	{
		// A key of only spaces counts as missing, because trim leaves an empty string.
		if (s3id == null || s3id.trim().equals(""))
			return getLocalUrl(context, size);
		return getS3Url(context, size);
	}

	/**
	 * The generated URL is cached and returned on later calls for the same size until it expires
	 * after 15 minutes (60 * 15 * 1000 ms).
	 */
	private String getS3Url(Context context, int size) {
		// A request for a different size misses the cache and overwrites it, so alternating
		// between two sizes signs a new URL each time.
		if (s3photoUrl != null && s3photoUrlSize == size && System.currentTimeMillis() < s3photoUrlExpires)
			return s3photoUrl;
		AmazonS3Client s3;
		AWSCredentials credentials = new BasicAWSCredentials(
		        context.getString(R.string.S3_ACCESS_KEY_ID),
		        context.getString(R.string.S3_SECRET_KEY));
		s3 = new AmazonS3Client(credentials);
		
		// Example: key "abc" with size 200 gives "abc.200.jpg"; a size of 0 or less gives
		// "abc.jpg".
		String photoName = s3id + ".jpg";
		if (size > 0)
			photoName = String.format("%s.%d.jpg", s3id, size);

		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/jpeg");
		GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest(
				context.getString(R.string.S3_BUCKET_NAME), photoName);
		s3photoUrlSize = size;
		// The expiry is stored before signing, so the cache check and the signed URL use the same
		// instant.
		s3photoUrlExpires = System.currentTimeMillis() + 60 * 15 * 1000;
		presignedUrlRequest.setExpiration(new Date(s3photoUrlExpires));
		presignedUrlRequest.setResponseHeaders(override);
		s3photoUrl = s3.generatePresignedUrl(presignedUrlRequest).toExternalForm();
		return s3photoUrl;
	}

	private String getLocalUrl(Context context, int size) {
		// The resource string is joined straight to "r/documents" with no separator added; for
		// example, id "42" with size 100 ends in "r/documents/42.100.jpg".
		if (size > 0)
			return String.format("%sr/documents/%s.%d.jpg", context.getString(R.string.app_order_url), id, size);
		return String.format("%sr/documents/%s.jpg", context.getString(R.string.app_order_url), id);
	}
}
