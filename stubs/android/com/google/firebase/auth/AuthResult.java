// Stand-in for Firebase Auth's AuthResult (Firebase is served by no registry here).
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
