/*
 * Fetches the users visible to a given user from the xmlAppUsers endpoint and parses the users
 * root and its user children into Users.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;

public class UsersParser extends Parser {
	private static final String TAG = UsersParser.class.toString();

	public UsersParser() {
		super(null, null);

		elementToClass.put("users", Users.class);
		elementToClass.put("user", User.class);
	}

	public Users getUsersFromServer(Context context, String userId) {

		String url = String.format("%sapplication/xmlAppUsers?userId=%s",
				context.getString(R.string.app_order_url), userId);
		Log.d(TAG, url);

		// Unlike TaskTypesParser, exceptions here are not caught and reach the caller.
		return (Users) getObjectFromUrl(url);
	}

}
