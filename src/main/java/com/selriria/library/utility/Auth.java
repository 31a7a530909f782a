/*
 * Wraps a Google OAuth2 account credential limited to the YouTube upload scope. It keeps the
 * chosen account name in an activity's private preferences, so a later construction selects the
 * same account again.
 */
package com.selriria.library.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

public class Auth
{
    GoogleAccountCredential credential;

    public Auth(Activity activity)
    {
        List<String> scopes = new ArrayList<String>();
        scopes.add("https://www.googleapis.com/auth/youtube.upload");

        credential = GoogleAccountCredential.usingOAuth2(
                activity.getApplicationContext(), scopes);

        // getPreferences is specific to each activity, so the stored name is found only when Auth
        // is built from the same activity class that saved it.
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);

        // Passes null when no name has been saved.
        credential.setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
    }

    public GoogleAccountCredential getCredential() {
        return credential;
    }

    public void setAccount(Activity activity, String accountName)
    {
        // Updates the credential in memory and stores the name under PREF_ACCOUNT_NAME. commit()
        // writes synchronously before returning.
        credential.setSelectedAccountName(accountName);

        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_ACCOUNT_NAME, accountName);
        editor.commit();
    }

    public static final String PREF_ACCOUNT_NAME = "accountName";
}
