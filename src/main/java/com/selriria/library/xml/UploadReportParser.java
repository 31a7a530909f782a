/*
 * Parses a locally stored upload file into an Upload, mapping the UploadReport, UploadTask and
 * UploadPunch elements and both photo and audioFile elements to FileUpload.
 */
package com.selriria.library.xml;

import android.content.Context;

import com.selriria.library.domain.FileUpload;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.domain.UploadTask;

import java.io.File;

public class UploadReportParser extends Parser {
	private static final String TAG = UploadReportParser.class.toString();

	public UploadReportParser() {
		elementToClass.put("UploadReport", UploadReport.class);
		elementToClass.put("UploadTask", UploadTask.class);
		elementToClass.put("UploadPunch", UploadPunch.class);
		elementToClass.put("photo", FileUpload.class);
		elementToClass.put("audioFile", FileUpload.class);
	}

	/**
	 * The parsed root is cast to Upload, so a root element mapped to any other class throws
	 * ClassCastException to the caller.
	 */
	public Upload getUploadReport(Context context, File file) {
		return (Upload) getObject(file.toURI());
	}
}
