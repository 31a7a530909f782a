/*
 * Uploads a video to YouTube through the Google API client and returns the new video's id. upload
 * builds the metadata: public, embeddable, visible stats, optional title and description, and a
 * single tag. It wraps the stream as content of known length and runs a chunked resumable insert
 * that reports progress to the given listener.
 */
package com.selriria.library.utility;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class YouTubeVideoUpload {

	public static String upload(YouTube youtube, InputStream mediaContent,
			long mediaContentLength, String mediaType,
			String title, String description,
			MediaHttpUploaderProgressListener progressListener) throws IOException {


		com.google.api.services.youtube.model.Video videoObjectDefiningMetadata = new com.google.api.services.youtube.model.Video();

		com.google.api.services.youtube.model.VideoStatus status = new com.google.api.services.youtube.model.VideoStatus();
		status.setPrivacyStatus("public");
		status.setEmbeddable(true);
		status.setPublicStatsViewable(true);
		videoObjectDefiningMetadata.setStatus(status);

		com.google.api.services.youtube.model.VideoSnippet snippet = new com.google.api.services.youtube.model.VideoSnippet();
		if (title != null)
			snippet.setTitle(title);
		if (description != null)
			snippet.setDescription(description);
		List<String> tags = new ArrayList<String>();
		tags.add(mediaType);
		snippet.setTags(tags);
		videoObjectDefiningMetadata.setSnippet(snippet);

		InputStreamContent mediaContentStream = new InputStreamContent(
				"video/*", new BufferedInputStream(mediaContent));
		mediaContentStream.setLength(mediaContentLength);

		// The part string names which resource parts the metadata fills and the response returns.
		YouTube.Videos.Insert videoInsert = youtube.videos().insert(
				"snippet,status", videoObjectDefiningMetadata,
				mediaContentStream);

		MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
		// Turning off direct upload makes the client use the resumable protocol and send the media
		// in chunks.
		uploader.setDirectUploadEnabled(false);
		// 256 KiB; resumable chunk sizes must be multiples of this value.
		uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
		uploader.setProgressListener(progressListener);

		// Blocks until the upload finishes, and failures surface as IOException.
		Video returnedVideo = videoInsert.execute();
		return returnedVideo.getId();
	}

}
