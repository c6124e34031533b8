// Stand-in for Firebase Auth's FacebookAuthProvider (Firebase is served by no registry here). With
// no Graph API to ask, the access token itself tells the Facebook account, read as a Google ID
// token is: a JWT gives the account id, email and name; any other token names the account.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        AuthCredential account = GoogleAuthProvider.getCredential(accessToken, null);
        return new AuthCredential(PROVIDER_ID, account.subject, null, account.email, account.displayName);
    }
}
