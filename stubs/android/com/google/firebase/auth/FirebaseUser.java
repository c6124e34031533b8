// Stand-in for Firebase Auth's FirebaseUser (Firebase is served by no registry here): a user of
// the in-process store in FirebaseAuth. It is its own "firebase" provider entry; linked providers
// ("password", "google.com", "facebook.com") follow in getProviderData(). Changing the email or
// password and deleting need a sign-in or re-authentication within the last five minutes.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser implements UserInfo {

    private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000L;

    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final List<Provider> providers = new ArrayList<>();
    private String email;
    private String displayName;
    private String passwordHash;
    boolean emailVerified;
    long lastSignIn;

    /** One linked provider account. */
    static class Provider implements UserInfo {
        final String providerId;
        String uid;
        String email;
        String displayName;

        Provider(String providerId, String uid, String email, String displayName) {
            this.providerId = providerId;
            this.uid = uid;
            this.email = email;
            this.displayName = displayName;
        }

        public String getUid() { return uid; }
        public String getProviderId() { return providerId; }
        public String getEmail() { return email; }
        public String getDisplayName() { return displayName; }
        public boolean isEmailVerified() { return !EmailAuthProvider.PROVIDER_ID.equals(providerId); }
    }

    FirebaseUser(FirebaseAuth auth) {
        this.auth = auth;
    }

    public String getUid() { return uid; }
    public String getProviderId() { return "firebase"; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public boolean isEmailVerified() { return emailVerified; }

    public List<UserInfo> getProviderData() {
        synchronized (auth) {
            List<UserInfo> data = new ArrayList<>();
            data.add(this);
            data.addAll(providers);
            return data;
        }
    }

    public Task<Void> delete() {
        return FirebaseAuth.task(() -> {
            check(true);
            auth.remove(this);
            return null;
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.task(() -> {
            check(true);
            auth.checkEmailFree(newEmail, this);
            email = newEmail;
            emailVerified = false;
            Provider password = provider(EmailAuthProvider.PROVIDER_ID, null);
            if (password != null) {
                password.uid = newEmail;
                password.email = newEmail;
            }
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.task(() -> {
            check(true);
            setPassword(password);
            if (email != null && provider(EmailAuthProvider.PROVIDER_ID, null) == null) {
                providers.add(new Provider(EmailAuthProvider.PROVIDER_ID, email, email, null));
            }
            return null;
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.task(() -> {
            reauth(credential);
            return null;
        });
    }

    public Task<AuthResult> reauthenticateAndRetrieveData(AuthCredential credential) {
        return FirebaseAuth.task(() -> {
            reauth(credential);
            return () -> this;
        });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.task(() -> {
            check(false);
            FirebaseUser owner = auth.findOwner(credential);
            if (owner != null && owner != this && !EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                // Firebase Auth throws FirebaseAuthUserCollisionException when the credential
                // belongs to another user; this stub throws the base FirebaseAuthException with
                // the same code, so a catch of that subclass never runs.
                throw new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.");
            }
            link(credential);
            return () -> this;
        });
    }

    public Task<AuthResult> unlink(String providerId) {
        return FirebaseAuth.task(() -> {
            check(false);
            Provider provider = provider(providerId, null);
            if (provider == null) {
                throw new FirebaseAuthException("ERROR_NO_SUCH_PROVIDER", "User was not linked to an account with the given provider.");
            }
            providers.remove(provider);
            if (EmailAuthProvider.PROVIDER_ID.equals(providerId)) {
                passwordHash = null;
            }
            return () -> this;
        });
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.task(() -> {
            check(false);
            auth.sendMail("VERIFY_EMAIL", this);
            return null;
        });
    }

    /** The linked provider with this id (and account id, unless null). */
    Provider provider(String providerId, String accountId) {
        for (Provider provider : providers) {
            if (provider.providerId.equals(providerId) && (accountId == null || accountId.equals(provider.uid))) {
                return provider;
            }
        }
        return null;
    }

    void link(AuthCredential credential) throws FirebaseAuthException {
        if (provider(credential.provider, null) != null) {
            throw new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            auth.checkEmailFree(credential.email, this);
            setPassword(credential.password);
            email = credential.email;
        } else if (email == null && credential.email != null) {
            email = credential.email;
            emailVerified = true;
        } else if (email == null) {
            // a provider account without an address still signs in as verified by its provider
            emailVerified = true;
        }
        if (displayName == null) {
            displayName = credential.displayName;
        }
        providers.add(new Provider(credential.provider, credential.subject, credential.email, credential.displayName));
    }

    /** Checks a credential that names this user; only the password one has a secret to check. */
    void verify(AuthCredential credential) throws FirebaseAuthException {
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)
                && (passwordHash == null || credential.password == null
                || !passwordHash.equals(FirebaseAuth.hash(uid, credential.password)))) {
            // Firebase Auth throws FirebaseAuthInvalidCredentialsException for a wrong password;
            // here only the base class carries the code.
            throw new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
    }

    void setPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) {
            // Firebase Auth throws FirebaseAuthWeakPasswordException for a short password; this
            // stub throws the base class with the same code.
            throw new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. Password should be at least 6 characters.");
        }
        passwordHash = FirebaseAuth.hash(uid, password);
    }

    private void reauth(AuthCredential credential) throws FirebaseAuthException {
        check(false);
        if (auth.findOwner(credential) != this) {
            throw new FirebaseAuthException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.");
        }
        verify(credential);
        lastSignIn = System.currentTimeMillis();
    }

    private void check(boolean sensitive) throws FirebaseAuthException {
        if (!auth.users.contains(this)) {
            // Firebase Auth throws FirebaseAuthInvalidUserException for a deleted user; here the
            // base class carries ERROR_USER_NOT_FOUND.
            throw new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (sensitive && System.currentTimeMillis() - lastSignIn > RECENT_LOGIN_MILLIS) {
            throw new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
        }
    }
}
