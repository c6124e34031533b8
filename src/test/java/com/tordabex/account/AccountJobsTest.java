/*
 * Exercises account work end to end on Robolectric: signing in by email, Google or Facebook;
 * syncing connections with Firestore; editing the profile; deleting the account. Each test starts
 * from one connection saved in the local repository and made current, pointing at a shop server
 * started per test. The private helpers chain into longer flows. createUser makes a verified,
 * signed-out user. signInAndSync drives the sign-in screen through the sync dialog.
 * profileOfAnOldSignIn adds a dated-back sign-in and opens the profile editor. The profile
 * controller is kept in a field so teardown can destroy it, and teardown always signs out so no
 * session leaks into the next test.
 */
package com.tordabex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.PelvaVel.MobileAssistant.R;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tordabex.MainActivity;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.authorization.AuthorizationActivity;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.connection.Connection;
import com.tordabex.connection.sync.ConnectionSync;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.profile.ProfileActivity;
import com.tordabex.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import shop.ShopSeed;
import shop.ShopServer;

/** The account's jobs against the Firebase stand-ins and the stand-in shop, one local connection stored before. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The shop server for this test, whose port goes into the connection's store URL and which
     * stopShop shuts down.
     */
    private ShopServer shop;
    /**
     * The connection saved before each test; its id and hashed password are reused by the
     * connections built in later helpers.
     */
    private Connection local;
    /**
     * A fresh address per test, used by every helper that creates or signs in a user.
     */
    private String email;
    /**
     * Only set by openProfile, so it stays null in tests that never open the profile screen.
     */
    private ActivityController<ProfileActivity> profileScreen;

    @Before
    public void startShop() throws Exception {
        // The port for the store URL is read back through port() rather than taken from the
        // argument.
        shop = ShopServer.start(0);
        local = new Connection();
        local.uid = UUID.randomUUID().toString();
        local.title = "Green Leaf";
        local.storeUrl = "127.0.0.1:" + shop.port();
        local.protocol = "no SSL";
        local.login = "shopadmin";
        // The repository keeps the hashed form, while the screens in these tests type the plain
        // "garden42".
        local.password = StringUtils.hash("garden42");
        // The id returned by the repository is what setCurrentConnectionById and the drawer's
        // radio button ids are later matched against.
        local.id = new ConnectionRepository(RuntimeEnvironment.getApplication()).addConnection(local);
        MainApp.getInstance().setCurrentConnection(local);
        // The random eight-character suffix keeps users created by different tests from sharing an
        // address.
        email = "owner" + UUID.randomUUID().toString().substring(0, 8) + "@greenleaf.test";
    }

    @After
    public void stopShop() throws Exception {
        // Destroying the profile controller ends the activity opened in the test before the shop
        // goes away.
        if (profileScreen != null) {
            profileScreen.destroy();
        }
        // Signing out here means every test begins with no current user, which signInScreen and
        // signedInMainScreen rely on.
        FirebaseAuth.getInstance().signOut();
        ShopSeed.stop(shop);
    }


    /** A user with a confirmed address, made through the stand-in's own API, signed out again. */
    private FirebaseUser createUser(String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The result is read straight from the returned task, so the user exists as soon as this
        // line returns.
        FirebaseUser user = auth.createUserWithEmailAndPassword(email, password).getResult().getUser();
        user.sendEmailVerification();
        List<String> mails = auth.getSentMails();
        // Only the latest sent mail is used, which is the verification just requested.
        String mail = mails.get(mails.size() - 1);
        // The action code is taken as the text after the last space of the mail; with no space,
        // lastIndexOf gives -1 and the whole mail is used.
        auth.applyActionCode(mail.substring(mail.lastIndexOf(' ') + 1));
        // Signing out leaves a verified user that the test must sign in through the UI.
        auth.signOut();
        return user;
    }

    /** The sign-in screen, started as after a logout. */
    private static AppCompatActivity signInScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorizationActivity.class).putExtra("from_main_activity", true);
        // setup() drives the activity through create, start and resume, so its views are ready for
        // the caller.
        return Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
    }

    /** The sync dialog that the sign-in screen shows once a sign-in is through. */
    private static DialogFragment syncDialogOf(AppCompatActivity screen) throws InterruptedException {
        // The sync dialog lives in the child fragment manager of the fragment in contentLayout,
        // not the activity's own manager.
        Fragment signIn = screen.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        // Sign-in finishes asynchronously, so this polls until the dialog is attached before
        // reading it.
        ShopSeed.waitUntil(() -> signIn.getChildFragmentManager().findFragmentByTag("sync_dialog") != null);
        return (DialogFragment) signIn.getChildFragmentManager().findFragmentByTag("sync_dialog");
    }

    /** Signs in on the sign-in screen (shown after a logout) and uploads the local connection in the sync dialog. */
    private static AppCompatActivity signInAndSync(String email, String password) throws Exception {
        AppCompatActivity screen = signInScreen();
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        screen.findViewById(R.id.signInButton).performClick();
        DialogFragment sync = syncDialogOf(screen);
        // Pressing sync uploads the local connection; the screen finishes only after that work
        // ends, which the next wait depends on.
        sync.getDialog().findViewById(R.id.syncBtn).performClick();
        ShopSeed.waitUntil(screen::isFinishing);
        return screen;
    }

    @Test
    public void signingInUploadsTheLocalConnectionsAndOpensTheMainScreen() throws Exception {
        FirebaseUser user = createUser("secret77");
        AppCompatActivity screen = signInAndSync(email, "secret77");

        // The sign-in screen's last start is the main screen once sync has finished.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A one-element array lets the listener write the count; -1 marks "no answer yet" because
        // 0 is a valid count.
        int[] count = {-1};
        FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("connections").get()
                .addOnSuccessListener(snapshot -> count[0] = snapshot.getDocuments().size());
        ShopSeed.waitUntil(() -> count[0] >= 0);
        // Exactly one document is expected: the single local connection saved in startShop.
        assertEquals(1, count[0]);
    }

    /** Signed in, with the main screen following the cloud's connections. */
    private OnePaneActivity signedInMainScreen() {
        // A successful create also leaves the new user signed in, so the pane below starts with a
        // current user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret77");
        return Robolectric.buildActivity(OnePaneActivity.class).setup().get();
    }

    /** A connection that another device wrote to the cloud, once the sync has stored it here. */
    private Connection outletFromAnotherDevice() throws Exception {
        Connection elsewhere = new Connection();
        elsewhere.uid = UUID.randomUUID().toString();
        elsewhere.title = "Outlet";
        elsewhere.storeUrl = local.storeUrl;
        elsewhere.protocol = "no SSL";
        elsewhere.login = "shopadmin";
        elsewhere.password = local.password;
        // Writing through ConnectionSync puts the connection only in the cloud; the local copy
        // must come back through the running main screen.
        new ConnectionSync().setConnection(elsewhere);
        ConnectionRepository repository = new ConnectionRepository(RuntimeEnvironment.getApplication());
        // Callers open the signed-in main screen first; this wait ends once the screen's sync has
        // stored the uid in the local repository.
        ShopSeed.waitUntil(() -> repository.connectionExists(elsewhere.uid));
        return repository.getConnectionByUid(elsewhere.uid);
    }

    @Test
    public void aConnectionAddedOnAnotherDeviceAppearsLocally() throws Exception {
        signedInMainScreen();
        Connection stored = outletFromAnotherDevice();

        assertEquals("Outlet", stored.title);
        assertEquals(local.storeUrl, stored.storeUrl);
    }

    @Test
    public void aConnectionAddedWhileSignedInBecomesCurrent() throws Exception {
        // The saved connection is made current first, so the later assertion shows that the new
        // one took its place.
        MainApp.getInstance().setCurrentConnectionById(local.id);
        OnePaneActivity pane = signedInMainScreen();
        pane.openConnectionOption(R.id.add_new);
        // The add screen is built from the intent the pane started, so it runs with the same
        // extras as in the app.
        Intent add = shadowOf(pane).getNextStartedActivity();
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class, add).setup().get();
        ((EditText) screen.findViewById(R.id.store_title)).setText("Outlet");
        ((EditText) screen.findViewById(R.id.store_url)).setText(local.storeUrl);
        ((EditText) screen.findViewById(R.id.username)).setText("shopadmin");
        ((EditText) screen.findViewById(R.id.password)).setText("garden42");
        ((Spinner) screen.findViewById(R.id.ssl_protocols)).setSelection(5);
        screen.findViewById(R.id.connect_save).performClick();
        ShopSeed.waitUntil(screen::isFinishing);
        // Robolectric does not hand results between separately built activities, so the add
        // screen's result code is fed back to the pane with the original request intent.
        shadowOf(pane).receiveResult(add, shadowOf(screen).getResultCode(), null);

        Connection current = MainApp.getInstance().getCurrentConnection();
        assertEquals("Outlet", current.title);
        // The drawer's radio buttons use connection ids as view ids, so the checked id must equal
        // the current connection's id.
        assertEquals(current.id, ((RadioGroup) pane.findViewById(R.id.configsRadioGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void deletingTheCurrentConnectionWhileSignedInLeavesTheFirstOneWithoutAnError() throws Exception {
        OnePaneActivity pane = signedInMainScreen();
        Connection outlet = outletFromAnotherDevice();
        // The connection about to be deleted is the current one, which forces the screen to pick a
        // new current connection.
        MainApp.getInstance().setCurrentConnectionById(outlet.id);
        // With false, the test clicks no confirmation, unlike the drawer test, which passes true
        // and presses the positive button; the wait below shows the deletion still happens.
        pane.showDeleteConnectionDialog(false);
        ConnectionRepository repository = new ConnectionRepository(pane);
        ShopSeed.waitUntil(() -> !repository.connectionExists(outlet.uid));
        // settle lets the remaining work after the delete run before the toast and the current
        // connection are checked.
        ShopSeed.settle();

        Connection current = MainApp.getInstance().getCurrentConnection();
        // No toast at all means the switch to the remaining connection raised no error message.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Green Leaf", current.title);
        assertEquals(current.id, ((RadioGroup) pane.findViewById(R.id.configsRadioGroup)).getCheckedRadioButtonId());
    }

    /** The profile screen as its code expects it: a signed-in user, whose sign-in is older than "recent". */
    private ProfileActivity profileOfAnOldSignIn() throws Exception {
        FirebaseUser user = createUser("secret77");
        signInAndSync(email, "secret77");
        // lastSignIn is set to 0 by reflection after signing in, so the session is live but counts
        // as old and profile changes must ask for reauthentication.
        Field lastSignIn = FirebaseUser.class.getDeclaredField("lastSignIn");
        lastSignIn.setAccessible(true);
        lastSignIn.setLong(user, 0L);
        return editProfile();
    }

    private ProfileActivity openProfile() {
        // Clearing queued starts drops intents left by earlier steps, such as the main screen
        // started by signInAndSync, so later peeks see only what the profile screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The controller, not just the activity, is kept so the rotation test can recreate it and
        // stopShop can destroy it.
        profileScreen = Robolectric.buildActivity(ProfileActivity.class).setup();
        return profileScreen.get();
    }

    private ProfileActivity editProfile() {
        ProfileActivity profile = openProfile();
        // Triggering the edit menu item switches the profile into its editable form.
        profile.toolbar.getMenu().performIdentifierAction(R.id.edit, 0);
        // Idling the main looper runs the pending fragment work before the caller looks up the
        // edit fields.
        ShadowLooper.shadowMainLooper().idle();
        return profile;
    }

    private static void reauthenticate(ProfileActivity profile, String email, String password) throws Exception {
        Fragment edit = profile.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        // The reauthentication dialog is shown from the edit fragment's child manager after save,
        // so it is polled for by tag.
        ShopSeed.waitUntil(() -> edit.getChildFragmentManager().findFragmentByTag("dialog_re_authorisation") != null);
        Dialog reauth = ((DialogFragment) edit.getChildFragmentManager().findFragmentByTag("dialog_re_authorisation")).getDialog();
        ((EditText) reauth.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) reauth.findViewById(R.id.passwordEditText)).setText(password);
        // The button only starts the reauthentication; callers wait for its effect themselves.
        reauth.findViewById(R.id.signInButton).performClick();
    }

    @Test
    public void aNewEmailIsSavedAfterReauthentication() throws Exception {
        ProfileActivity profile = profileOfAnOldSignIn();
        String newEmail = "new." + email;
        ((EditText) profile.findViewById(R.id.emailEditText)).setText(newEmail);
        profile.toolbar.getMenu().performIdentifierAction(R.id.save, 0);
        reauthenticate(profile, email, "secret77");
        // The update runs after reauthentication completes asynchronously, so this polls the
        // current user's address.
        ShopSeed.waitUntil(() -> newEmail.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        // settle lets any work still queued after the update finish before asserting and tearing
        // down.
        ShopSeed.settle();

        assertEquals(newEmail, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void aNewEmailIsSavedWhenTheScreenTurnsDuringReauthentication() throws Exception {
        ProfileActivity profile = profileOfAnOldSignIn();
        String newEmail = "new." + email;
        ((EditText) profile.findViewById(R.id.emailEditText)).setText(newEmail);
        profile.toolbar.getMenu().performIdentifierAction(R.id.save, 0);
        Fragment edit = profile.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        ShopSeed.waitUntil(() -> edit.getChildFragmentManager().findFragmentByTag("dialog_re_authorisation") != null);
        // Recreating while the dialog is up replaces the activity, so profile and edit now refer
        // to the destroyed instance.
        profileScreen.recreate();
        // The dialog is reached through the recreated activity, which checks that the restored
        // dialog can still finish the email change.
        reauthenticate(profileScreen.get(), email, "secret77");
        ShopSeed.waitUntil(() -> newEmail.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        ShopSeed.settle();

        assertEquals(newEmail, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void aNewPasswordSignsInAfterARecentLogin() throws Exception {
        createUser("secret77");
        signInAndSync(email, "secret77");
        // No lastSignIn reset here, so the sign-in counts as recent and saving needs no
        // reauthentication.
        ProfileActivity profile = editProfile();
        ((EditText) profile.findViewById(R.id.newPasswordEditText)).setText("harvest88");
        ((EditText) profile.findViewById(R.id.confirmNewPasswordEditText)).setText("harvest88");
        profile.toolbar.getMenu().performIdentifierAction(R.id.save, 0);
        // The new-password field is emptied once the change has gone through, which serves as the
        // sign that saving finished.
        ShopSeed.waitUntil(() -> ((EditText) profile.findViewById(R.id.newPasswordEditText)).getText().length() == 0);

        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "harvest88").isSuccessful());
        // The old password failing confirms the change replaced the credential rather than adding
        // one.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret77").isSuccessful());
    }

    @Test
    public void deletingTheAccountAfterReauthenticationSignsOut() throws Exception {
        ProfileActivity profile = profileOfAnOldSignIn();
        profile.findViewById(R.id.deleteAccountView).performClick();
        reauthenticate(profile, email, "secret77");
        // peek leaves the intent queued, so the assertion below can still take it with
        // getNextStartedActivity.
        ShopSeed.waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);

        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing in with the old credentials failing shows the user record itself is gone, not
        // just the session.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret77").isSuccessful());
    }

    @Test
    public void aPasswordChangedOnAnotherDeviceSignsThisOneOut() throws Exception {
        FirebaseUser user = createUser("secret77");
        signInAndSync(email, "secret77");
        ProfileActivity profile = openProfile();
        Map<String, Object> stamps = new HashMap<>();
        stamps.put("changePasswordStamp", UUID.randomUUID().toString());
        stamps.put("changeEmailStamp", UUID.randomUUID().toString());
        // New random stamps on the user's document act as a password and email change made
        // elsewhere; the open profile screen reacts to them.
        FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(stamps);
        ShopSeed.waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);

        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Besides signing out, the local connections are wiped, so the repository is empty.
        assertEquals(0, new ConnectionRepository(profile).getConnections().size());
    }

    @Test
    public void signingInWithGoogleOffersTheUploadOfTheLocalConnections() throws Exception {
        AppCompatActivity screen = signInScreen();
        // The Google button starts the SDK's sign-in activity for result; its intent is answered
        // below.
        screen.findViewById(R.id.googleButton).performClick();
        // the SDK's sign-in activity hands back the account chosen on the device
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + email + "\",\"tokenId\":\"" + email
                + "\",\"obfuscatedIdentifier\":\"" + email + "\",\"expirationTime\":\"0\",\"grantedScopes\":[]}");
        // The reply uses the extras the SDK reads for the account and status, with a success
        // status so the sign-in proceeds.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // Reaching the sync dialog shows the Google sign-in went through to the upload offer.
        syncDialogOf(screen);

        // The Google entry is read at index 1 of the provider data.
        assertEquals("google.com", FirebaseAuth.getInstance().getCurrentUser().getProviderData().get(1).getProviderId());
    }

    @Test
    public void decliningTheUploadAfterAFacebookSignInSignsOutAndClosesTheDialog() throws Exception {
        // The SDK must be initialised before the Facebook button can start its login.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AppCompatActivity screen = signInScreen();
        screen.findViewById(R.id.facebookButton).performClick();
        // the SDK's login activity hands back the token of the account signed in on its page
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The login request the SDK put into its intent is needed to build a reply it will accept.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is not public, so it is looked up by reflection with the request's
        // runtime class and made accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token carries this test's address as its token string and the SDK's own application
        // id, with only public_profile granted.
        AccessToken token = new AccessToken(email, FacebookSdk.getApplicationId(), "1001", Arrays.asList("public_profile"), null, null, null, null, null);
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        DialogFragment sync = syncDialogOf(screen);
        // The manager is captured before cancelling, because a dismissed dialog fragment no longer
        // returns it.
        FragmentManager dialogs = sync.getFragmentManager();
        sync.getDialog().findViewById(R.id.cancelBtn).performClick();
        // Cancelling removes the dialog asynchronously, so this polls until its tag is gone from
        // the captured manager.
        ShopSeed.waitUntil(() -> dialogs.findFragmentByTag("sync_dialog") == null);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Both social buttons being enabled again shows the screen is ready for another attempt
        // after the sign-out.
        assertTrue(screen.findViewById(R.id.facebookButton).isEnabled());
        assertTrue(screen.findViewById(R.id.googleButton).isEnabled());
    }

    @Test
    public void reauthenticationWithFacebookInAFreshProcessOpensItsLogin() throws Exception {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication()); // as its init provider does at the process start
        ProfileActivity profile = profileOfAnOldSignIn();
        ((EditText) profile.findViewById(R.id.emailEditText)).setText("new." + email);
        profile.toolbar.getMenu().performIdentifierAction(R.id.save, 0);
        Fragment edit = profile.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        ShopSeed.waitUntil(() -> edit.getChildFragmentManager().findFragmentByTag("dialog_re_authorisation") != null);
        ((DialogFragment) edit.getChildFragmentManager().findFragmentByTag("dialog_re_authorisation")).getDialog()
                .findViewById(R.id.facebookButton).performClick();

        // Choosing Facebook in the reauthentication dialog starts its login for result, which is
        // what is inspected.
        Intent login = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
    }
}
