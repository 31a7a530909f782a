// Stand-in for Google Play services' GoogleAuthException (play-services-auth is not served): a
// sign-in failure; GoogleAccountCredential (google-api-client-android) catches it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
