package com.tordabex.account

import android.annotation.SuppressLint
import android.content.Context
import app.common.c_2
import c.d.a_2
import c.d.b_2
import c.d.f_2
import c.d.g_2
import c.d.h_2
import com.tordabex.Events.UserEvent
import com.tordabex.MainApp
import com.tordabex.connection.Connection
import com.tordabex.database.ConnectionRepository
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
import java.util.UUID

/**
 * Keeps the "users" document in step with the stamps in local "user_profile" preferences. A stamp
 * that differs from the local one marks a change made on another device.
 */
class UserAccountManager(private val mFireStore: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    companion object

    fun changePassword(fireBaseUserUid: String, context: Context): b_2 {

        val changePasswordStamp = UUID.randomUUID().toString()

        val preferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // The local stamp is saved before the remote write, so this device's own snapshot matches
        // it and is not taken as an outside change. apply() makes the new value readable at once.
        editor.putString("change_password_state", changePasswordStamp)
        editor.apply()

        return f_2.a(object : h_2<c_2<Void>> {
            override fun a(emitter: g_2<c_2<Void>>) {
                TaskCallbackListener<Void>({
                    // set() replaces the whole document, so the email stamp is copied from
                    // preferences when the write runs. It is "" if none is stored.
                    val fs = mFireStore
                            .collection("users")
                            .document(fireBaseUserUid)
                            .set(FSUser(changePasswordStamp, preferences.getString("change_email_state", "")))
                    fs

                }, emitter)
            }
        }, a_2.LATEST).a()
    }

    @SuppressLint("CheckResult")
    fun observeUserDocumentSnapshots(fireBaseUserUid : String, context : Context): c.d.p.b_2 {
        return observeUserDocument(fireBaseUserUid)
                .a(c.d.r.g_2<c_2<DocumentSnapshot>, f_2<Any>> {
                    val snapshot = it.a()
                    // A missing document, or one without data, is handled as account deletion:
                    // connections are dropped and the user is signed out.
                    if (snapshot != null && snapshot.exists() && snapshot.data != null) {
                        if (snapshot.exists() && snapshot.data != null) {
                            if (!snapshot.metadata.a()) {
                                return@g_2 handleSnapshotChanges(snapshot, context).c()
                            }
                        }

                        f_2.d<Any>()

                    } else {
                        MainApp.getInstance().clearCurrentConnection()
                        unlinkAllConnections(context)
                        return@g_2 deleteUserData(context).c()
                    }
                })
                .b(c.d.w.b_2.b())
                .a(c.d.o.b.a_2.a())
                .a(IgnoreResultConsumer, LoadErrorConsumer)
    }

    private fun deleteUserData(context: Context): b_2 {
        return b_2.a(DeleteUserRunnable(context))
    }

    private fun observeUserDocument(fireBaseUserUid : String): f_2<c_2<DocumentSnapshot>> {

        return f_2.a(object : h_2<c_2<DocumentSnapshot>> {
            override fun a(emitter: g_2<c_2<DocumentSnapshot>>) {
                try {
                    val listenerRegistration = mFireStore
                            .collection("users")
                            .document(fireBaseUserUid)
                            .addSnapshotListener(SnapshotListener(emitter))
                    val remover = ListenerRemover(listenerRegistration)
                    // Cancelling the emitter removes the Firestore listener registration.
                    emitter.a(CancellableAction(remover))
                } catch (e: Exception) {
                    // Nothing is sent to an emitter that is already cancelled.
                    if (!emitter.isCancelled) {
                        emitter.a(e)
                    }
                }

            }
        }, a_2.LATEST)
    }

    fun fetchUserDocument(firebaseUserUid: String): Task<DocumentSnapshot> {
        return mFireStore.collection("users").document(firebaseUserUid).get()
    }

    fun deleteUserDocument(firebaseUserUid: String): b_2 {

        return f_2.a(object : h_2<c_2<Void>> {
            override fun a(emitter: g_2<c_2<Void>>) {
                TaskCallbackListener<Void>({
                    mFireStore.collection("users").document(firebaseUserUid).delete()
                }, emitter)
            }
        }, a_2.LATEST).a()
    }

    private fun removeConnection(connection: Connection) {
        PushNotifications.helper.unlink(connection)
    }

    fun unlinkAllConnections(context: Context) {
        val repository = ConnectionRepository(context)
        // Unlinks push notifications for every stored connection. Nothing happens when none are
        // stored.
        for (connection in repository.getConnections()) {
            removeConnection(connection)
        }
    }

    fun hasConnections(context: Context): Boolean {
        val repository = ConnectionRepository(context)
        return repository.hasConnections()
    }

    private class ListenerRemover(private val registration: ListenerRegistration) : () -> Unit {

        override fun invoke() {
            removeListener()
        }

        fun removeListener() {
            registration.remove()
        }
    }

    private class SnapshotListener(private val emitter: g_2<c_2<DocumentSnapshot>>) : EventListener<DocumentSnapshot> {

        override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
            if (!emitter.isCancelled)
                // An error takes precedence over the snapshot. A null snapshot with no error is
                // ignored.
                if (error != null) {
                    emitter.a(error)
                } else if (snapshot != null) {
                    emitter.a(c_2(snapshot))
                }
        }
    }

    private inner class ChangeStampsEmitter(private val fireBaseUserUid: String, private val changePasswordStamp: String, private val changeEmailStamp: String) : h_2<c_2<Void>> {


        override fun a(emitter: g_2<c_2<Void>>) {
            TaskCallbackListener<Void>({
                mFireStore
                        .collection("users")
                        .document(fireBaseUserUid)
                        .set(FSUser(changePasswordStamp, changeEmailStamp))
            }, emitter)
        }
    }

    fun changePasswordAndEmail(firebaseUserUid: String, context: Context): b_2 {
        val changePasswordStamp = UUID.randomUUID().toString()
        val changeEmailStamp = UUID.randomUUID().toString()

        val preferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("change_password_state", changePasswordStamp)
        editor.putString("change_email_state", changeEmailStamp)
        editor.apply()

        // Both stamps are renewed and saved locally before the single remote write, so a snapshot
        // of this write matches both.
        return f_2.a(ChangeStampsEmitter(firebaseUserUid, changePasswordStamp, changeEmailStamp), a_2.LATEST).a()
    }

    fun changeEmail(fireBaseUserUid: String, context: Context): b_2 {

        val changeEmailStamp = UUID.randomUUID().toString()

        val preferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("change_email_state", changeEmailStamp)
        editor.apply()

        return f_2.a(object : h_2<c_2<Void>> {
            override fun a(emitter: g_2<c_2<Void>>) {
                TaskCallbackListener<Void>({
                    // The password stamp comes from preferences so that set() keeps it. It is ""
                    // when unset.
                    mFireStore
                            .collection("users")
                            .document(fireBaseUserUid)
                            .set(FSUser(preferences.getString("change_password_state", ""), changeEmailStamp))
                }, emitter)
            }
        }, a_2.LATEST).a()
    }

    private fun handleSnapshotChanges(snapshot: DocumentSnapshot, context: Context): b_2 {

        // The password stamp is checked first, so when both stamps differ only CHANGE_PASSWORD is
        // posted. A local stamp that is not set reads as "" and so differs from any non-empty
        // remote stamp.
        return b_2.a(Runnable {
            // case 1
            // password was changed by user
            if (snapshot.c("changePasswordStamp") != context.getSharedPreferences("user_profile", Context.MODE_PRIVATE).getString("change_password_state", "")) {
                MainApp.getInstance().clearCurrentConnection()
                unlinkAllConnections(context)

                val app = MainApp.getInstance()
                app.appState.postUserEvent(UserEvent.CHANGE_PASSWORD)
            } // case 2
            // email was changed by user
            else if (snapshot.c("changeEmailStamp") != context.getSharedPreferences("user_profile", Context.MODE_PRIVATE).getString("change_email_state", "")) {
                MainApp.getInstance().clearCurrentConnection()
                unlinkAllConnections(context)
                val app = MainApp.getInstance()
                app.appState.postUserEvent(UserEvent.CHANGE_USER_EMAIL)
            }
        })
    }

    private object IgnoreResultConsumer : c.d.r.f_2<Any?> {

        override fun accept(value: Any?) {}
    }

    private object LoadErrorConsumer : c.d.r.f_2<Throwable> {

        override fun accept(e: Throwable) {
            // Every error reaching this consumer is wrapped as FAILED_TO_LOAD_USER_DATA and also
            // posts CANNOT_LOAD_USER_DATA.
            i.a.a_2.b(AppException(AppException.ErrorCode.FAILED_TO_LOAD_USER_DATA, e))
            val app = MainApp.getInstance()
            app.appState.postUserEvent(UserEvent.CANNOT_LOAD_USER_DATA)
        }
    }

    private class DeleteUserRunnable(private val context: Context) : Runnable {

        override fun run() {

            val app = MainApp.getInstance()
            // Provider sign-outs run only for linked providers. Firebase sign-out runs after them,
            // and DELETE_USER is posted last.
            if (app.appServices.findProviderInfo("facebook.com") != null) {
                app.appServices.logOutFacebook()
            }

            if (app.appServices.findProviderInfo("google.com") != null) {
                app.appServices.signOutGoogle(context)
            }
            app.appServices.signOutFirebase()
            app.appState.postUserEvent(UserEvent.DELETE_USER)
        }
    }


}
