// Stand-in for Firebase Auth's GoogleAuthProvider (Firebase is served by no registry here). An ID
// token that is a JWT gives the account id, email and name from its claims ("sub", "email",
// "name"); any other token names the account itself.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        String token = idToken != null ? idToken : accessToken;
        String subject = token, email = null, name = null;
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
                subject = claims.optString("sub", token);
                email = claims.optString("email", null);
                name = claims.optString("name", null);
            } catch (Exception ignored) {
                // not a JWT: the token stays the account id
            }
        }
        return new AuthCredential(PROVIDER_ID, subject, null, email, name);
    }
}
