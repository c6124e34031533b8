// Stand-in for Firebase Auth's FacebookAuthProvider (Firebase is served by no registry here). With
// no Graph API to ask, the access token itself names the Facebook account.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken, null, null, null);
    }
}
