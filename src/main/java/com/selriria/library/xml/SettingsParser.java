/*
 * Reads a user's saved UserSettings from the app's files directory, returning null when the file
 * is missing or parsing it throws.
 */
package com.selriria.library.xml;

import android.content.Context;

import com.selriria.library.domain.UserSettings;

import java.io.File;

public class SettingsParser extends Parser {

	public SettingsParser() {
		elementToClass.put("settings", UserSettings.class);
	}
	
	public UserSettings getSettings(Context context, String uid) {
		UserSettings settings = null;
		// A UserSettings built from uid supplies the file name, so the naming rule lives in
		// UserSettings.fileName().
		UserSettings tempSettings = new UserSettings(uid);
		File file = new File(context.getFilesDir(), tempSettings.fileName());
		if (file.exists() == false) return null;
		try {
			settings = (UserSettings)getObject(file.toURI());
		} catch (Exception e) {
			settings = null;
			// do nothing - on exception we return null
		}
		return settings;
	}
	
}
