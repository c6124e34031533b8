/*
 * Keeps a Firestore user document keyed by the Firebase uid in step with random stamps saved in
 * the "user_profile" preferences, and tears down the local session when they disagree. The change
 * methods first save fresh UUID stamps locally, then return a lazy Completable that writes both
 * stamps to the document. observeUserDocumentSnapshots listens to the same document and compares
 * each confirmed snapshot's stamps with the saved ones. A mismatch clears the current connection,
 * removes push configs and posts a user event. A missing document also signs the user out of every
 * provider.
 */
package com.tordabex.account

import android.annotation.SuppressLint
import android.content.Context
import app.common.Optional
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import com.tordabex.EventBus.UserEvent
import com.tordabex.MainApp
import com.tordabex.connection.Connection
import com.tordabex.database.ConnectionRepository
import com.tordabex.database.StoreStatusDao
import com.tordabex.error.AppException
import com.tordabex.error.TaskCallbackListener
import com.tordabex.managers.firestore.model.FSUser
import com.tordabex.notification.PushNotifications
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import timber.log.Timber

/**
 * All document reads and writes go through this Firestore instance; a different one can be passed
 * in, and FirebaseFirestore.getInstance() is the default.
 */
class UserAccountManager(private val mFireStore: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    companion object

    /**
     * The stamp is saved locally as soon as this is called, but the document is written only when
     * the returned Completable is subscribed. The Flowable's items are dropped by ignoreElements,
     * so callers see only completion or an error.
     */
    fun changePassword(fireBaseUserUid: String, context: Context): Completable {

        val changePasswordStamp = UUID.randomUUID().toString()

        // apply() updates the in-memory preferences at once, so later reads and snapshot
        // comparisons see the new stamp before the disk write ends.
        val preferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("change_password_state", changePasswordStamp)
        editor.apply()

        return Flowable.create(object : FlowableOnSubscribe<Optional<Void>> {
            override fun subscribe(emitter: FlowableEmitter<Optional<Void>>) {
                // The email stamp is read from preferences when the subscription runs, so the
                // document keeps whatever email stamp this device last stored, or "" if none.
                TaskCallbackListener<Void>({
                    val fs = mFireStore
                            .collection("users")
                            .document(fireBaseUserUid)
                            .set(FSUser(changePasswordStamp, preferences.getString("change_email_state", "")))
                    fs

                }, emitter)
            }
        }, BackpressureStrategy.LATEST).ignoreElements()
    }

    /**
     * The returned Disposable is the only way to stop the listener. Disposing it cancels the
     * emitter, and CancellableAction then removes the Firestore registration.
     */
    @SuppressLint("CheckResult")
    fun observeUserDocumentSnapshots(fireBaseUserUid : String, context : Context): Disposable {
        return observeUserDocument(fireBaseUserUid)
                .flatMap(Function<Optional<DocumentSnapshot>, Flowable<Any>> {
                    val snapshot = it.value
                    // A null snapshot, a missing document or a document with no data is treated as
                    // a deleted account.
                    if (snapshot != null && snapshot.exists() && snapshot.data != null) {
                        if (snapshot.exists() && snapshot.data != null) {
                            // Snapshots still carrying local writes the server has not confirmed
                            // are skipped and produce no items; only confirmed state is compared.
                            if (!snapshot.metadata.hasPendingWrites()) {
                                return@Function handleSnapshotChanges(snapshot, context).toFlowable()
                            }
                        }

                        Flowable.empty<Any>()

                    } else {
                        // Push configs are removed before sign-out so they are not left behind for
                        // the deleted user.
                        MainApp.getInstance().clearCurrentConnection()
                        unlinkAllConnections(context)
                        return@Function deleteUserData(context).toFlowable()
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(IgnoreResultConsumer, LoadErrorConsumer)
    }

    private fun deleteUserData(context: Context): Completable {
        // The sign-out runs only when the returned Completable is subscribed, here through
        // flatMap.
        return Completable.fromRunnable(DeleteUserRunnable(context))
    }

    private fun observeUserDocument(fireBaseUserUid : String): Flowable<Optional<DocumentSnapshot>> {

        // BackpressureStrategy.LATEST keeps only the newest snapshot when the consumer falls
        // behind.
        return Flowable.create(object : FlowableOnSubscribe<Optional<DocumentSnapshot>> {
            override fun subscribe(emitter: FlowableEmitter<Optional<DocumentSnapshot>>) {
                try {
                    val listenerRegistration = mFireStore
                            .collection("users")
                            .document(fireBaseUserUid)
                            .addSnapshotListener(SnapshotListener(emitter))
                    val remover = ListenerRemover(listenerRegistration)
                    // Tying removal to the emitter means cancellation or disposal detaches the
                    // Firestore listener.
                    emitter.setCancellable(CancellableAction(remover))
                } catch (e: Exception) {
                    // An error is forwarded only while someone is still subscribed.
                    if (!emitter.isCancelled) {
                        emitter.onError(e)
                    }
                }

            }
        }, BackpressureStrategy.LATEST)
    }

    fun fetchUserDocument(firebaseUserUid: String): Task<DocumentSnapshot> {
        // A one-shot read that returns the Firestore Task as is, with no Rx wrapping.
        return mFireStore.collection("users").document(firebaseUserUid).get()
    }

    fun deleteUserDocument(firebaseUserUid: String): Completable {

        // Same lazy pattern as the change methods: the delete starts only on subscription.
        return Flowable.create(object : FlowableOnSubscribe<Optional<Void>> {
            override fun subscribe(emitter: FlowableEmitter<Optional<Void>>) {
                TaskCallbackListener<Void>({
                    mFireStore.collection("users").document(firebaseUserUid).delete()
                }, emitter)
            }
        }, BackpressureStrategy.LATEST).ignoreElements()
    }

    private fun removeConnection(connection: Connection) {
        // Fire-and-forget: the Disposable is discarded and failures are only logged, so callers
        // never learn whether removal succeeded.
        PushNotifications.deletePushConfig(connection)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Timber.e(it) })
    }

    fun unlinkAllConnections(context: Context) {
        // Only push configs are removed here; the stored connections themselves stay in the
        // repository.
        val repository = ConnectionRepository(context)
        for (connection in repository.getConnections()) {
            removeConnection(connection)
        }
    }

    /**
     * Deletes the connections kept on this device and their order statuses. True when none is
     * left.
     */
    fun clearState(context: Context): Boolean {
        val repository = ConnectionRepository(context)
        val storeStatusDao = StoreStatusDao(context)
        // Statuses are deleted by id for every connection, but a connection is deleted only when
        // its uid is non-null. For example, with two connections where one has a null uid, both
        // status sets go, one connection stays, and false is returned.
        for (connection in repository.getConnections()) {
            if (connection.uid != null) {
                repository.deleteConnection(connection.uid)
            }
            storeStatusDao.deleteStoreStatuses(connection.id)
        }
        return !repository.hasConnections()
    }

    fun hasConnections(context: Context): Boolean {
        val repository = ConnectionRepository(context)
        return repository.hasConnections()
    }

    /**
     * Wraps a listener registration as a function so it can be handed to CancellableAction.
     */
    private class ListenerRemover(private val registration: ListenerRegistration) : () -> Unit {

        override fun invoke() {
            removeListener()
        }

        fun removeListener() {
            registration.remove()
        }
    }

    private class SnapshotListener(private val emitter: FlowableEmitter<Optional<DocumentSnapshot>>) : EventListener<DocumentSnapshot> {

        override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
            // After cancellation, both events and errors are dropped.
            if (!emitter.isCancelled)
                if (error != null) {
                    emitter.onError(error)
                } else if (snapshot != null) {
                    emitter.onNext(Optional(snapshot))
                }
        }
    }

    /**
     * An inner class because it writes through the outer manager's mFireStore. Both stamps are
     * passed in, so nothing is read from preferences at subscribe time.
     */
    private inner class ChangeStampsEmitter(private val fireBaseUserUid: String, private val changePasswordStamp: String, private val changeEmailStamp: String) : FlowableOnSubscribe<Optional<Void>> {


        override fun subscribe(emitter: FlowableEmitter<Optional<Void>>) {
            TaskCallbackListener<Void>({
                mFireStore
                        .collection("users")
                        .document(fireBaseUserUid)
                        .set(FSUser(changePasswordStamp, changeEmailStamp))
            }, emitter)
        }
    }

    /**
     * Both new stamps are saved locally before the write. This way the snapshot that echoes this
     * write matches on both fields and is not taken as a change made elsewhere.
     */
    fun changePasswordAndEmail(firebaseUserUid: String, context: Context): Completable {
        val changePasswordStamp = UUID.randomUUID().toString()
        val changeEmailStamp = UUID.randomUUID().toString()

        val preferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("change_password_state", changePasswordStamp)
        editor.putString("change_email_state", changeEmailStamp)
        editor.apply()

        return Flowable.create(ChangeStampsEmitter(firebaseUserUid, changePasswordStamp, changeEmailStamp), BackpressureStrategy.LATEST).ignoreElements()
    }

    /**
     * The mirror of changePassword: only the email stamp is regenerated, and the password stamp is
     * read from preferences when the subscription runs.
     */
    fun changeEmail(fireBaseUserUid: String, context: Context): Completable {

        val changeEmailStamp = UUID.randomUUID().toString()

        val preferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("change_email_state", changeEmailStamp)
        editor.apply()

        return Flowable.create(object : FlowableOnSubscribe<Optional<Void>> {
            override fun subscribe(emitter: FlowableEmitter<Optional<Void>>) {
                TaskCallbackListener<Void>({
                    mFireStore
                            .collection("users")
                            .document(fireBaseUserUid)
                            .set(FSUser(preferences.getString("change_password_state", ""), changeEmailStamp))
                }, emitter)
            }
        }, BackpressureStrategy.LATEST).ignoreElements()
    }

    private fun handleSnapshotChanges(snapshot: DocumentSnapshot, context: Context): Completable {

        // Password is checked before email, so if both stamps differ only CHANGE_PASSWORD is
        // posted. A field missing from the document reads as null, which differs from the ""
        // default, so it also counts as a change.
        return Completable.fromRunnable(Runnable {
            // case 1
            // password was changed by user
            if (snapshot.getString("changePasswordStamp") != context.getSharedPreferences("user_profile", Context.MODE_PRIVATE).getString("change_password_state", "")) {
                MainApp.getInstance().clearCurrentConnection()
                unlinkAllConnections(context)

                val app = MainApp.getInstance()
                app.appState.postUserEvent(UserEvent.CHANGE_PASSWORD)
            } // case 2
            // email was changed by user
            else if (snapshot.getString("changeEmailStamp") != context.getSharedPreferences("user_profile", Context.MODE_PRIVATE).getString("change_email_state", "")) {
                MainApp.getInstance().clearCurrentConnection()
                unlinkAllConnections(context)
                val app = MainApp.getInstance()
                app.appState.postUserEvent(UserEvent.CHANGE_USER_EMAIL)
            }
        })
    }

    /**
     * Stands in as the onNext handler, since the flattened stream emits no items.
     */
    private object IgnoreResultConsumer : Consumer<Any?> {

        override fun accept(value: Any?) {}
    }

    /**
     * Logs the failure wrapped as FAILED_TO_LOAD_USER_DATA and tells the app state the user data
     * could not be loaded.
     */
    private object LoadErrorConsumer : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            Timber.e(AppException(AppException.ErrorCode.FAILED_TO_LOAD_USER_DATA, e))
            val app = MainApp.getInstance()
            app.appState.postUserEvent(UserEvent.CANNOT_LOAD_USER_DATA)
        }
    }

    private class DeleteUserRunnable(private val context: Context) : Runnable {

        override fun run() {

            val app = MainApp.getInstance()
            // Each external provider is signed out only when the current user has provider info
            // for it.
            if (app.appServices.findProviderInfo("facebook.com") != null) {
                app.appServices.logOutFacebook()
            }

            if (app.appServices.findProviderInfo("google.com") != null) {
                app.appServices.signOutGoogle(context)
            }
            // Firebase sign-out comes after the provider sign-outs, and DELETE_USER is posted
            // last.
            app.appServices.signOutFirebase()
            app.appState.postUserEvent(UserEvent.DELETE_USER)
        }
    }


}
