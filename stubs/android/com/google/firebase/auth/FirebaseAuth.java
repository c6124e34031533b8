// Stand-in for Firebase Auth's FirebaseAuth (Firebase is served by no registry here): an
// in-process user store. Email/password sign-in checks the stored password hash, Google and
// Facebook credentials sign in (or create) the user of that provider account, and the mails the
// service would send (password reset, email verification) are recorded in getSentMails(); their
// action codes are used with applyActionCode / confirmPasswordReset.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    final List<FirebaseUser> users = new ArrayList<>();
    private final List<String> sentMails = new ArrayList<>();
    /** action code -> {kind, user} */
    private final Map<String, Object[]> actionCodes = new HashMap<>();
    /**
     * Held only in memory here, so the signed-in user is lost when the process ends, whereas
     * Firebase Auth keeps the signed-in user across app restarts.
     */
    private FirebaseUser currentUser;

    interface Operation<T> {
        T run() throws FirebaseAuthException;
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Runs an operation on the store and gives its outcome as a completed Task. */
    static <T> Task<T> task(Operation<T> operation) {
        // Each Task is already complete when it is returned because the store is in-process,
        // whereas Firebase Auth completes its tasks later, after its backend answers.
        synchronized (INSTANCE) {
            try {
                return Tasks.forResult(operation.run());
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Nothing is notified in this stub, whereas Firebase Auth calls its auth state listeners on
     * sign-out.
     */
    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return task(() -> {
            FirebaseUser user = new FirebaseUser(this);
            user.link(EmailAuthProvider.getCredential(email, password));
            users.add(user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return task(() -> {
            FirebaseUser user = findOwner(credential);
            if (user == null) {
                if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                    throw new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
                }
                if (findByEmail(credential.email) != null) {
                    throw new FirebaseAuthException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL", "An account already exists with the same email address.");
                }
                user = new FirebaseUser(this);
                user.link(credential);
                users.add(user);
            } else {
                user.verify(credential);
            }
            return signIn(user);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return task(() -> {
            FirebaseUser user = findByEmail(email);
            if (user == null) {
                throw new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
            }
            sendMail("PASSWORD_RESET", user);
            return null;
        });
    }

    public Task<Void> applyActionCode(String code) {
        return task(() -> {
            useCode(code, "VERIFY_EMAIL").emailVerified = true;
            return null;
        });
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return task(() -> {
            FirebaseUser user = useCode(code, "PASSWORD_RESET");
            user.setPassword(newPassword);
            return null;
        });
    }

    /** The mails sent so far, one line each: kind, address and action code. */
    public synchronized List<String> getSentMails() {
        return new ArrayList<>(sentMails);
    }

    AuthResult signIn(FirebaseUser user) {
        user.lastSignIn = System.currentTimeMillis();
        currentUser = user;
        return () -> user;
    }

    void sendMail(String kind, FirebaseUser user) {
        String code = UUID.randomUUID().toString();
        // Codes stay valid here until they are used, whereas Firebase's password reset codes
        // expire after a time.
        actionCodes.put(code, new Object[]{kind, user});
        sentMails.add(kind + " " + user.getEmail() + " " + code);
    }

    private FirebaseUser useCode(String code, String kind) throws FirebaseAuthException {
        Object[] action = actionCodes.get(code);
        if (action == null || !kind.equals(action[0]) || !users.contains(action[1])) {
            throw new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid.");
        }
        actionCodes.remove(code);
        return (FirebaseUser) action[1];
    }

    FirebaseUser findOwner(AuthCredential credential) throws FirebaseAuthException {
        if (credential.subject == null) {
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            return findByEmail(credential.email);
        }
        for (FirebaseUser user : users) {
            if (user.provider(credential.provider, credential.subject) != null) {
                return user;
            }
        }
        return null;
    }

    FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : users) {
            if (email != null && email.equalsIgnoreCase(user.getEmail())) {
                return user;
            }
        }
        return null;
    }

    void checkEmailFree(String email, FirebaseUser owner) throws FirebaseAuthException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        FirebaseUser other = findByEmail(email);
        if (other != null && other != owner) {
            throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
    }

    void remove(FirebaseUser user) {
        users.remove(user);
        if (currentUser == user) {
            currentUser = null;
        }
    }

    static String hash(String salt, String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((salt + ":" + value).getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
