// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth is not served): the
// sign-in host that GoogleAccountCredential asks for OAuth2 tokens. A token is issued per account
// and scope and reused until invalidated; the sign-in service itself is not rebuilt.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> TOKENS = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // No main-thread check here, unlike Play services' getToken, which throws
        // IllegalStateException there.
        if (accountName == null || accountName.trim().isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || scope.trim().isEmpty()) {
            throw new GoogleAuthException("Scope cannot be empty or null.");
        }
        String key = accountName + "\n" + scope;
        String token = TOKENS.get(key);
        if (token == null) {
            token = "ya29." + UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(key, token);
        }
        return token;
    }

    public static synchronized void invalidateToken(Context context, String token) {
        TOKENS.values().remove(token);
    }
}
