/*
 * Hosts the profile screens in one fragment container and keeps the toolbar title, navigation icon
 * and edit/save items in step with the fragment shown. On creation it sets up the toolbar and
 * shows the profile fragment on a fresh start. It also subscribes to the current user's document
 * and to account events from the app's event bus. A password or email change signs the user out at
 * once. Account deletion or a load failure shows a blocking dialog whose button signs out. Signing
 * out resets the stored anonymous flag, clears session state and restarts at the authorization
 * screen in a new task; onDestroy disposes the three subscriptions.
 */
package com.tordabex.profile;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.BaseActivity;
import com.tordabex.EventBus;
import com.tordabex.MainApp;
import com.tordabex.authorization.AuthorizationActivity;
import com.tordabex.profile.account.EditProfileFragment;
import com.tordabex.profile.details.ProfileFragment;
import com.google.firebase.auth.FirebaseAuth;

public class ProfileActivity extends BaseActivity {

    private FragmentManager fragmentManager;
    public Toolbar toolbar;
    private TextView titleView;
    public MenuItem editMenuItem;
    public MenuItem saveMenuItem;
    private Disposable userSubscription;
    private Disposable accountChangeSubscription;
    private Disposable accountDeleteSubscription;
    /**
     * Set to false once the account error dialog is confirmed, so later events do not open another
     * dialog.
     */
    public boolean active = true;

    private void setupToolbarMenu() {
        toolbar.inflateMenu(R.menu.menu_profile);
        Menu menu = toolbar.getMenu();
        editMenuItem = menu.findItem(R.id.edit);
        saveMenuItem = menu.findItem(R.id.save);
        // Save starts disabled here, and it is disabled again whenever the edit fragment is shown.
        saveMenuItem.setEnabled(false);
    }

    /**
     * Creates user state tracking session.
     */
    private void startUserMonitoring(String accountId) {
        // The returned Disposable is kept so that onDestroy can stop the tracking.
        userSubscription = MainApp.getInstance().getStateTracker().observeUserDocumentSnapshots(accountId, this);
    }

    private void navigateBack() {
        // Back first pops the fragment back stack and finishes only when the stack is empty. After
        // the immediate pop, the fragment now in the container decides the toolbar state.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
            updateToolbarForFragment(fragmentManager.findFragmentById(R.id.contentLayout));
        } else {
            finish();
        }
    }

    public void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.activity_user_profile), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        if (MainApp.getInstance().isTwoPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        fragmentManager = getSupportFragmentManager();
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbarTitleTextView);
        // Toolbar navigation behaves like the back key.
        toolbar.setNavigationOnClickListener(view -> navigateBack());
        setupToolbarMenu();

        // The profile fragment is added only on a fresh start not flagged as coming from the main
        // activity; after recreation the fragment manager restores the existing fragment.
        if (!getIntent().getBooleanExtra("from_main_activity", false) && savedInstanceState == null) {
            replaceFragment(ProfileFragment.newInstance(), false, R.anim.anim_fragment_fade_in, R.anim.anim_fragment_fade_out,
                    R.anim.anim_fragment_fade_in, R.anim.anim_fragment_fade_out);
        }

        // Runs in every case, so the toolbar also matches a restored fragment.
        updateToolbarForFragment(fragmentManager.findFragmentById(R.id.contentLayout));

        // Tracks the signed-in Firebase user by its uid.
        startUserMonitoring(FirebaseAuth.getInstance().getCurrentUser().getUid());

        observeAccountDeletion();
        observeAccountChanges();
    }

    @Override
    protected void onDestroy() {
        // A subscription may be null if onCreate did not reach it, so each one is checked before
        // it is disposed.
        if (userSubscription != null) {
            userSubscription.dispose();
        }
        if(accountChangeSubscription != null)
            accountChangeSubscription.dispose();
        if(accountDeleteSubscription != null)
            accountDeleteSubscription.dispose();
        super.onDestroy();
    }

    private void observeAccountChanges() {
        // Both account subscriptions read the same user event stream. This one signs out on a
        // password or email change and reports a stream error as a failed data load, delivering
        // work on the main thread.
        accountChangeSubscription = MainApp.getInstance().getAppState().getUserEvents()
                .filter((Predicate<EventBus.UserEvent>) event -> event == EventBus.UserEvent.CHANGE_PASSWORD || event == EventBus.UserEvent.CHANGE_USER_EMAIL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<EventBus.UserEvent>) event -> signOut(), error -> showAccountError( R.string.error_failed_to_load_user_data));
    }

    /**
     * Observes bus subscriptions.
     */
    private void observeAccountDeletion() {
        // Account deletion or a failed user data load shows the blocking error dialog instead of
        // signing out directly.
        accountDeleteSubscription = MainApp.getInstance().getAppState().getUserEvents()
                .filter((Predicate<EventBus.UserEvent>) event -> event == EventBus.UserEvent.DELETE_USER || event == EventBus.UserEvent.CANNOT_LOAD_USER_DATA)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<EventBus.UserEvent>) event -> showAccountError(R.string.error_account_has_been_deleted_from_another_device),
                        error -> showAccountError( R.string.error_failed_to_load_user_data));
    }

    /**
     * Replace fragment with custom animation options.
     *
     * @param fragment      fragment which will be set.
     * @param addToBackStack should keep fragment in back stack.
     * @param enter         animation for fragments that are added.
     * @param exit          animation for fragments that are removed.
     * @param popEnter      animation for fragments that are added, but in 'pop' operations.
     * @param popExit       animation for fragments that are removed, but in 'pop' operations.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack, int enter, int exit, int popEnter, int popExit) {
        // A zero animation id picks a default: slide up on enter, to background on exit, to
        // foreground on pop enter and slide down on pop exit.
        int finalEnter = (enter == 0) ? R.anim.anim_fragment_slide_up : enter;
        int finalExit = (exit == 0) ? R.anim.anim_fragment_to_background : exit;
        int finalPopEnter = (popEnter == 0) ? R.anim.anim_fragment_to_foreground : popEnter;
        int finalPopExit = (popExit == 0) ? R.anim.anim_fragment_slide_down : popExit;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(finalEnter, finalExit, finalPopEnter, finalPopExit);
        transaction.replace(R.id.contentLayout, fragment);
        if (addToBackStack) {
            // Only a transaction added to the back stack can be undone by navigateBack; the entry
            // has no name.
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // The toolbar is updated from the passed fragment right away, because commit runs
        // asynchronously and the container would still hold the old fragment.
        updateToolbarForFragment(fragment);
    }

    /**
     * Updates toolbar menu items and titles for {@link ProfileFragment} or {@link EditProfileFragment}.
     *
     * @param fragment fragment on top of a backstack.
     */
    private void updateToolbarForFragment(Fragment fragment) {
        // Any other fragment type leaves the toolbar unchanged.
        if (fragment instanceof ProfileFragment) {
            toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
            titleView.setText(R.string.profile);
            editMenuItem.setVisible(true);
            saveMenuItem.setVisible(false);
        } else if(fragment instanceof EditProfileFragment) {
            toolbar.setNavigationIcon(R.drawable.ic_action_close_dark);
            titleView.setText(R.string.edit_profile);
            editMenuItem.setVisible(false);
            saveMenuItem.setVisible(true);
            saveMenuItem.setEnabled(false);
        }
    }

    /**
     * Shows dialog which notifies about an account error.
     * @param messageResource Error message resource ID.
     */
    private void showAccountError(int messageResource) {
        // The dialog appears only while the activity is at least resumed and no earlier dialog has
        // been confirmed; events that arrive otherwise are dropped.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the button, which signs out, is the only way to close it.
            builder.setCancelable(false);
            builder.setTitle(R.string.account_error_occurred);
            // The message is the error text followed by the monitoring-terminated text; the 2 in
            // %1$2s only sets a minimum width of two characters.
            String stringFormat = String.format("%1$2s . %2$2s", getString(messageResource), getString(R.string.account_monitoring_is_terminated));
            builder.setMessage(stringFormat);
            builder.setPositiveButton(R.string.zxing_button_ok, (dialog, which) -> {
                active = false;
                signOut();
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Clears user session and performs app navigation to a {@link AuthorizationActivity}.
     * Should be called when user session should be closed.
     */
    public void signOut() {
        SharedPreferences sharedPreferences = getSharedPreferences("user_profile", MODE_PRIVATE);
        SharedPreferences.Editor preferences = sharedPreferences.edit();
        // The anonymous flag is reset whether or not a Firebase user is signed in.
        preferences.putBoolean("is_user_anonymously", false);
        preferences.apply();

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Teardown order: connections are unlinked, the current connection is cleared and the
            // tracker state is reset, then the data store is emptied and the app services are
            // stopped.
            MainApp.getInstance().getStateTracker().unlinkAllConnections(this);
            MainApp.getInstance().clearCurrentConnection();
            MainApp.getInstance().getStateTracker().clearState(this);

            MainApp.getInstance().getDataStore().clear();
            MainApp.getInstance().getAppServices().stop(this);
        }

        Intent intent = new Intent(this, AuthorizationActivity.class);
        intent.putExtra("from_main_activity", true);
        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of its task, so
        // back cannot return to the profile.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
