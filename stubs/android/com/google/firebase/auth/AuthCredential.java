// Stand-in for Firebase Auth's AuthCredential (Firebase is served by no registry here): what a
// provider vouches for; the in-process user store in FirebaseAuth matches users by it.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    /** Account id at the provider (the email for "password"). */
    final String subject;
    final String password;
    final String email;
    final String displayName;

    AuthCredential(String provider, String subject, String password, String email, String displayName) {
        this.provider = provider;
        this.subject = subject;
        this.password = password;
        this.email = email;
        this.displayName = displayName;
    }

    public String getProvider() {
        return provider;
    }
}
