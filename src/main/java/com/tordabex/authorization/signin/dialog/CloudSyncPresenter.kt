/*
 * Drives a sync dialog through SyncDialogView in two ways. It uploads a list of connections to the
 * data store with progress feedback, and it runs one of three Firebase sign-out or unlink actions
 * chosen by an integer code. addConnections runs buildAddConnectionsFlow on the io scheduler and
 * updates the view on the main thread. On failure it still runs the action for the view's current
 * mode. Each action closes the dialog from its own completion path.
 */
package com.tordabex.authorization.signin.dialog

import android.annotation.SuppressLint
import app.common.Optional
import com.PelvaVel.MobileAssistant.R
import com.tordabex.MainApp
import com.tordabex.connection.Connection
import com.tordabex.error.ErrorMessages
import com.tordabex.error.TaskCallbackListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class CloudSyncPresenter(val mView: SyncDialogView) {

    private val SYNCHRONIZE_MAX_PROGRESS = 100
    private val SYNCHRONIZE_LOAD_FIREBASE_PROGRESS = 75

    @SuppressLint("CheckResult")
    fun addConnections(connectionList: List<Connection>) {
        mView.setProgressVisible(true)
        mView.setButtonsEnabled(false)
        mView.setSyncButtonLoading(true)
        // Shows a quarter of the range (100 / 4 = 25) before the upload starts; success jumps
        // straight to 100.
        mView.setProgress(SYNCHRONIZE_MAX_PROGRESS / 4)
        buildAddConnectionsFlow(connectionList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mView.setProgress(SYNCHRONIZE_MAX_PROGRESS)
                    mView.onCancelRequested()
                }, {
                    // The error path does not retry: after the toast it runs handleAction with the
                    // view's mode, so the dialog closes the same way as if that action had been
                    // picked.
                    mView.setProgress(SYNCHRONIZE_LOAD_FIREBASE_PROGRESS)
                    Timber.e(it)
                    mView.showToast(mView.context.getString(R.string.problem_with_adding_connection_to_fire_store))
                    handleAction(mView.mode)
                    mView.setProgress(SYNCHRONIZE_MAX_PROGRESS)
                    mView.dismiss()
                })
    }

    fun onActionSelected(action: Int) {
        mView.setCancelButtonLoading(true)
        mView.setButtonsEnabled(false)
        handleAction(action)
    }

    /**
     * Codes 21, 22 and 23 select the three handlers; any other code runs none of them and only
     * clears the cancel-button loading state. That reset happens right after a handler starts, not
     * when its asynchronous task completes.
     */
    private fun handleAction(action: Int) {
        when (action) {
            21 -> finishWithSuccess()
            22 -> connectWithGoogle()
            23 -> connectWithFacebook()
        }
        mView.setCancelButtonLoading(false)
    }

    private fun finishWithSuccess() {
        MainApp.getInstance().appServices.signOutFirebase()
        mView.dismiss()
    }

    private fun connectWithGoogle() {
        MainApp.getInstance().appServices.signOutGoogle(mView.context).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                // On success the user is signed out of Firebase too; either way the dialog closes.
                if (task.isSuccessful) {
                    MainApp.getInstance().appServices.signOutFirebase()
                    mView.dismiss()
                } else {
                    val exception = task.exception
                    if (exception != null) {
                        Timber.e(exception)
                    }
                    // A null exception is still passed to ErrorMessages to pick the toast text;
                    // only the logging is skipped.
                    mView.showToast(mView.context.getString(ErrorMessages.getErrorStringRes(exception)))
                    mView.dismiss()
                }
            }
        })
    }

    private fun connectWithFacebook() {
        MainApp.getInstance().appServices.logOutFacebook()
        // The !! requires a signed-in Firebase user; with none, this throws after the logout call
        // has already run and before any listener is added.
        MainApp.getInstance().appServices.unlinkProvider(FirebaseAuth.getInstance().currentUser!!, "facebook.com").addOnCompleteListener(object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (task.isSuccessful) {
                    MainApp.getInstance().appServices.signOutFirebase()
                    mView.dismiss()
                } else {
                    val exception = task.exception
                    if (exception != null) {
                        Timber.e(exception)
                    }
                    mView.showToast(mView.context.getString(ErrorMessages.getErrorStringRes(exception)))
                    mView.dismiss()
                }
            }
        })
    }

    /**
     * Each connection's flow is materialized so one failure does not stop the others, and all
     * notifications are collected into one list before deciding. Example: three connections where
     * one fails give a single OnError notification, so the result fails with a CompositeException
     * holding that one error. An empty list completes at once, since all over no values is true.
     */
    private fun buildAddConnectionsFlow(connectionList: List<Connection>): Completable {
        return Flowable.fromIterable(connectionList)
                .flatMap { connection ->
                    return@flatMap createAddConnectionFlow(connection)
                            .materialize()
                }
                .collect({ ArrayList<Notification<Boolean>>() }) { list, item -> list.add(item) }
                .flatMapCompletable { notifications ->
                    val allSaved = notifications
                            .filter { it.isOnNext }
                            .map { it.value!! }
                            .all { it }
                    if (allSaved) {
                        return@flatMapCompletable notifications
                                .filter { it.isOnError }
                                .map { it.error }
                                .takeIf { it.isNotEmpty() }
                                ?.let { Completable.error(CompositeException(it)) }
                                ?: Completable.complete()
                    } else {
                        return@flatMapCompletable Completable.error(Throwable("Connection not added to cloud, userSavedConnection() return false"))
                    }
                }
    }

    private fun createAddConnectionFlow(connection: Connection): Flowable<Boolean> {
        // BackpressureStrategy.LATEST keeps only the newest undelivered item. Each item is mapped
        // to true, so the Boolean seen upstream only signals that the emitter produced a value.
        return Flowable.create<Optional<Void>>({ emitter ->
            TaskCallbackListener({
                MainApp.getInstance().dataStore.setConnection(connection)
            }, emitter)
        }, BackpressureStrategy.LATEST)
                .map { true }
    }

}
