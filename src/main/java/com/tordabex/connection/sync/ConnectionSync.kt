/*
 * Mirrors the signed-in user's Firestore "connections" subcollection into the local connection
 * database. listenConnections registers a snapshot listener, and each snapshot's document changes
 * are split into added or modified and removed sets and converted to Connection objects. Each set
 * is checked against the store through ModuleConnector on an io thread, then saved or deleted
 * locally along with its order statuses. The listener registration field is the only state kept
 * between calls, and clear avoids touching it before listenConnections has run. All Firestore
 * paths are built from the current FirebaseAuth user, so a user must be signed in before any call.
 */
package com.tordabex.connection.sync

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.os.Build
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import com.tordabex.EventBus
import com.tordabex.MainApp
import com.tordabex.ParentActivity
import com.tordabex.connection.Connection
import com.tordabex.connection.ModuleConnector
import com.tordabex.connection.RequestParams
import com.tordabex.database.ConnectionRepository
import com.tordabex.database.StoreStatusDao
import com.tordabex.error.ErrorMessages
import com.tordabex.managers.firestore.model.convertToUserFCConnection
import com.tordabex.notification.PushNotifications
import com.tordabex.utils.StringUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import org.json.JSONException
import java.util.ArrayList
import java.util.concurrent.Callable
import timber.log.Timber

/**
 * The Firestore instance defaults to the shared singleton but can be passed in, so every
 * users/{uid}/connections path below goes through the injected instance.
 */
class ConnectionSync constructor(
    private val mFireStore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    /**
     * Stores the registration in mRegistrationFireStoreSnapshotListener so stopListening can
     * remove it; the listener fires once with the full collection and again on every later change.
     */
    fun listenConnections(activity: Activity) {

        this.mRegistrationFireStoreSnapshotListener = mFireStore.collection("users")
            .document(getCurrentUser().uid)
            .collection("connections")
            .addSnapshotListener(object : EventListener<QuerySnapshot> {

                override fun onEvent(
                    querySnapshot: QuerySnapshot?,
                    error: FirebaseFirestoreException?
                ) {

                    // Errors stop processing of this event only, and the listener stays
                    // registered; the activity must be a ParentActivity or the cast throws
                    // ClassCastException.
                    if (error != null) {
                        Timber.e(error)
                        (activity as ParentActivity).showToast(
                            activity.getString(ErrorMessages.getErrorStringRes(error))
                        )
                        return
                    }

                    // A null snapshot without an error carries nothing to apply, so the event is
                    // dropped silently.
                    if (querySnapshot == null) {
                        return
                    }

                    handleConnectionChanges(querySnapshot, activity)
                }
            })
    }

    /**
     * One-shot read of every connection document; the caller attaches its own listeners to the
     * returned Task.
     */
    fun fetchConnections(): Task<QuerySnapshot> {
        return mFireStore.collection("users")
            .document(getCurrentUser().uid)
            .collection("connections")
            .get()
    }

    /**
     * Writes the whole document under connection.uid, replacing any existing fields with the
     * converted form.
     */
    fun setConnection(connection: Connection): Task<Void> {
        return mFireStore.collection("users")
            .document(getCurrentUser().uid)
            .collection("connections")
            .document(connection.uid)
            .set(connection.convertToUserFCConnection())
    }

    /**
     * The returned Task lets the caller observe the remote delete; no local data is touched here.
     */
    fun deleteConnection(connectionUid: String): Task<Void> {
        return mFireStore.collection("users")
            .document(getCurrentUser().uid)
            .collection("connections")
            .document(connectionUid)
            .delete()
    }

    /**
     * Issues one delete per document in the snapshot; the tasks are not kept, so completion and
     * failures go unobserved.
     */
    fun removeConnections(querySnapshot: QuerySnapshot) {
        for (lDocSnp in querySnapshot.documents) {
            mFireStore.collection("users")
                .document(getCurrentUser().uid)
                .collection("connections")
                .document(lDocSnp.id)
                .delete()
        }
    }

    /**
     * Throws NullPointerException when nobody is signed in, which makes every Firestore call in
     * this class fail the same way.
     */
    private fun getCurrentUser(): FirebaseUser {
        return FirebaseAuth.getInstance().currentUser!!
    }

    @SuppressLint("CheckResult")
    private fun handleConnectionChanges(connectionsSnapshots: QuerySnapshot, activity: Activity) {

        // On the first event Firestore reports every existing document as ADDED, and later events
        // report only differences.
        val changes = connectionsSnapshots.documentChanges

        // With no changes, the CONNECTION event is still posted so observers refresh, for example
        // after an empty collection loads.
        if (changes.isEmpty()) {
            MainApp.getInstance().appState.postDatabaseEvent(EventBus.DatabaseEvent.CONNECTION)
            return
        }

        val connectionsToInsertOrUpdate = ArrayList<Connection>()
        val connectionsToDelete = ArrayList<Connection>()
        val connectionRepository = ConnectionRepository(activity)

        // Removed documents still carry their last data, so they go through the same conversion
        // and its non-null field checks.
        for (item in changes) {
            val doc = item.document
            when (item.type) {
                DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> connectionsToInsertOrUpdate.add(documentToConnection(doc))
                DocumentChange.Type.REMOVED -> connectionsToDelete.add(documentToConnection(doc))
            }
        }

        val insertFlow = if (connectionsToInsertOrUpdate.isNotEmpty())
            buildNotificationFlow(connectionsToInsertOrUpdate, connectionRepository, activity)
        else
            Completable.complete()

        val removeFlow = if (connectionsToDelete.isNotEmpty())
            buildRemovalFlow(connectionsToDelete, connectionRepository, activity)
        else
            Completable.complete()

        // Both flows run on the io scheduler; if either fails, merge disposes the other and the
        // error handler shows a toast on the main thread. Success posts CONNECTION here even
        // though each non-empty flow has already posted it.
        Completable.merge(
            listOf(insertFlow, removeFlow)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { MainApp.getInstance().appState.postDatabaseEvent(EventBus.DatabaseEvent.CONNECTION) },
                {
                    Timber.e(it)
                    (activity as ParentActivity).showToast(activity.getString(ErrorMessages.getErrorStringRes(it)))
                }
            )
    }

    /** Cancela a escuta de mudanças. */
    fun stopListening() {
        // Throws UninitializedPropertyAccessException if listenConnections never ran; clear is the
        // guarded way to stop.
        mRegistrationFireStoreSnapshotListener.remove()
    }

    /** Stops listening, if listenConnections ran. */
    fun clear() {
        if (this::mRegistrationFireStoreSnapshotListener.isInitialized) {
            stopListening()
        }
    }

    private fun documentToConnection(currentDocument: QueryDocumentSnapshot): Connection {

        val connection = Connection()
        var currentUrl: String = currentDocument.getString("url")!!

        when {
            currentUrl.substring(0, 8) == "https://" -> {
                currentUrl = currentUrl.substring(8, currentUrl.length)
                connection.protocol =
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) "TLSv1.2" else "TLSv1.3"
            }
            currentUrl.substring(0, 7) == "http://" -> {
                currentUrl = currentUrl.substring(7, currentUrl.length)
                connection.protocol = "no SSL"
            }
        }

        connection.storeUrl = currentUrl
        connection.uid = currentDocument.id

        // Only retrieveNameAutomatically falls back to 1 when absent; the other boolean fields use
        // !!, so a missing one throws NullPointerException and fails the whole snapshot.
        connection.fetchTitle = currentDocument.getBoolean("retrieveNameAutomatically")?.let { return@let if (it) 1 else 0 } ?: 1
        connection.pushNewCustomer = (currentDocument.getBoolean("notifyNewCustomerRegistration")!!).let { return@let if (it) 1 else 0 }
        connection.pushNewOrder = (currentDocument.getBoolean("notifyNewOrderCreation")!!).let { return@let if (it) 1 else 0 }
        connection.login = currentDocument.getString("userName")
        connection.showProductThumbs = currentDocument.getBoolean("showProductsThumbnails")!!.let { return@let if (it) 1 else 0 }
        connection.title = currentDocument.getString("connectionName")
        connection.password = currentDocument.getString("credentialsHash")
        connection.ringUntilReviewed = currentDocument.getBoolean("loopNotificationSound")!!.let { return@let if (it) 1 else 0 }

        // pushStatuses is set only when the field is a list: empty with notifyOrderStatusChanges
        // true gives "-1", empty otherwise gives "", and [3, 5] gives "3|5".
        // notifyOrderStatusChanges is read with !! whenever the list exists, even when it is not
        // used.
        val statusIdsList = currentDocument.get("notifiedOrderStatusesIds")

        if (statusIdsList is List<*>) {
            val currentNotifyOrderStatusChangesBool = currentDocument.getBoolean("notifyOrderStatusChanges")!!
            when {
                currentNotifyOrderStatusChangesBool && statusIdsList.isEmpty() -> {
                    connection.pushStatuses = "-1"
                }
                statusIdsList.isEmpty() -> {
                    connection.pushStatuses = ""
                }
                statusIdsList.isNotEmpty() -> {
                    connection.pushStatuses = statusIdsList.joinToString(separator = "|")
                }
            }
        }

        // Order statuses are fetched later only when this field is absent or null in the document.
        connection.shouldFetchOrderStatuses = currentDocument.get("notNotifiedOrderStatusIds") == null

        return connection
    }

    /** Fluxo que verifica/atualiza conexões existentes. */
    private fun buildNotificationFlow(connections: List<Connection>, connectionRepository: ConnectionRepository, activity: Activity): Completable {
        // flatMap over synchronous Singles checks connections one after another on the subscribing
        // thread; materialize turns each result or error into a Notification, so one failure does
        // not cancel the rest and collect gets all outcomes.
        return Flowable.fromIterable(connections)
            .flatMap({ conn -> checkConnection(conn, activity).toFlowable().materialize() })
            .collect({ ArrayList<Notification<Connection>>() }, { acc, jc -> acc.add(jc) })
            .flatMapCompletable { maybeList ->
                // Conexões aceitas: sync orderStatuses e persistir
                syncOrderStatuses(
                    activity,
                    connectionRepository,
                    maybeList.filter { it.isOnNext }.map { it.value!! }
                )
                // Conexões rejeitadas: propagar os erros
                val errors = maybeList.filter { it.isOnError }.map { it.error }
                // Any failed check turns the whole flow into an error combining every failure,
                // after the accepted connections have been persisted.
                if (errors.isNotEmpty())
                    Completable.error(CompositeException(errors))
                else {
                    MainApp.getInstance().appState.postDatabaseEvent(EventBus.DatabaseEvent.CONNECTION)
                    Completable.complete()
                }
            }
    }

    /** Fluxo que remove conexões. */
    private fun buildRemovalFlow(connections: List<Connection>, connectionRepository: ConnectionRepository, activity: Activity): Completable {
        // Removed connections are checked against the store before local deletion, so one whose
        // check fails stays in the local database.
        return Flowable.fromIterable(connections)
            .flatMap({ conn -> checkConnection(conn, activity).toFlowable().materialize() })
            .collect({ ArrayList<Notification<Connection>>() }, { acc, jc -> acc.add(jc) })
            .flatMapCompletable { maybeList ->
                // Conexões aceitas
                removeNotifiedStatuses(
                    connectionRepository,
                    maybeList.filter { it.isOnNext }.map { it.value!! }
                )
                // Conexões rejeitadas
                val errors = maybeList.filter { it.isOnError }.map { it.error }
                if (errors.isNotEmpty())
                    Completable.error(CompositeException(errors))
                else {
                    MainApp.getInstance().appState.postDatabaseEvent(EventBus.DatabaseEvent.CONNECTION)
                    Completable.complete()
                }
            }
    }

    /** Encapsula a verificação de uma conexão. */
    private fun checkConnection(connection: Connection, activity: Activity): Single<Connection> {
        // checkVersion runs synchronously inside the callable, and any exception it throws becomes
        // the Single's error; the result's connection is emitted, not the argument.
        return Single.fromCallable(Callable {
            val moduleConnector = ModuleConnector()
            moduleConnector.setActivity(activity)
            moduleConnector.setModule(connection)
            moduleConnector.setShowErrorDialog(true)
            moduleConnector.setIgnored(true)
            moduleConnector.checkVersion()
        }).map { it.connection }
    }

    /**
     * Upserts each connection by uid and treats a returned id above zero as success. The stored
     * push configuration is then deleted in the background, and statuses are fetched only when
     * none exist for that id. The connection is written back to Firestore only once statuses are
     * present, and that Task is not observed.
     */
    @SuppressLint("CheckResult")
    private fun syncOrderStatuses(
        activity: Activity,
        connectionRepository: ConnectionRepository,
        connectionsToSync: List<Connection>
    ) {
        val storeStatusDao = StoreStatusDao(MainApp.getInstance().applicationContext)

        for (connection in connectionsToSync) {
            if (connectionRepository.connectionExists(connection.uid)) {
                connection.id = connectionRepository.updateConnection(connection)
            } else {
                connection.id = connectionRepository.addConnection(connection)
            }

            if (connection.id > 0) {
                PushNotifications.deletePushConfig(connection)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {},
                        { Timber.e(it) }
                    )

                if (connection.shouldFetchOrderStatuses) {
                    if (!storeStatusDao.hasStoreStatus(connection.id))
                        fetchOrderStatuses(activity, connection, storeStatusDao)
                    if (storeStatusDao.hasStoreStatus(connection.id)) {
                        setConnection(connection)
                    }
                }
            }
        }
    }

    /**
     * The local record is looked up by uid so its database id is captured before deletion; that id
     * is needed afterwards to delete its statuses.
     */
    private fun removeNotifiedStatuses(connectionRepository: ConnectionRepository, connectionsToDelete: List<Connection>) {
        val storeStatusDao = StoreStatusDao(MainApp.getInstance().applicationContext)

        for (connection in connectionsToDelete) {
            val currentConnection = connectionRepository.getConnectionByUid(connection.uid)
            connectionRepository.deleteConnection(currentConnection.uid)

            // Clears the app's current connection when it is the one being deleted.
            if (MainApp.getInstance().getCurrentConnection() != null &&
                MainApp.getInstance().getCurrentConnection().uid == currentConnection.uid) {
                MainApp.getInstance().clearCurrentConnection()
            }

            deleteStatuses(currentConnection.id, storeStatusDao)
        }
    }

    /**
     * Asks the store for its order statuses synchronously, with error dialogs off. A null JSON
     * result saves nothing. Each element needs st_id and st_name; a malformed element is logged
     * and skipped while the rest are saved. Example: [{"st_id":"1","st_name":"Pending"}] becomes
     * one row with conn_id set to connection.id, code "1" and name "Pending".
     */
    @SuppressLint("CheckResult")
    private fun fetchOrderStatuses(activity: Activity, connection: Connection, storeStatusDao: StoreStatusDao) {
        val requestParams = RequestParams()
        requestParams.put("call_function", "get_orders_statuses")

        val moduleConnector = ModuleConnector()
        moduleConnector.setActivity(activity)
        moduleConnector.setModule(connection)
        moduleConnector.setParams(requestParams)
        moduleConnector.setShowErrorDialog(false)

        val results = moduleConnector.execute()
        val resultsJson = StringUtils.toJsonArray(results)

        if (resultsJson != null) {
            val statusesToSave = ArrayList<ContentValues>()
            val arrayLen = resultsJson.length()
            for (z in 0 until arrayLen) {
                try {
                    val `object` = resultsJson.getJSONObject(z)
                    val cv = ContentValues()
                    cv.put("conn_id", connection.id)
                    cv.put("code", `object`.getString("st_id"))
                    cv.put("name", `object`.getString("st_name"))
                    statusesToSave.add(cv)
                } catch (err: JSONException) {
                    Timber.e(err)
                }
            }
            saveStatuses(storeStatusDao, statusesToSave)
        }
    }

    /**
     * Inserts the collected rows in a single DAO call, which also receives an empty list when the
     * store returned no usable elements.
     */
    private fun saveStatuses(storeStatusDao: StoreStatusDao, statusesToSave: List<ContentValues>) {
        storeStatusDao.insertStoreStatuses(statusesToSave)
    }

    /**
     * Removes every status row stored under this connection's local database id.
     */
    private fun deleteStatuses(connId: Int, storeStatusDao: StoreStatusDao) {
        storeStatusDao.deleteStoreStatuses(connId)
    }

    companion object

    // Armazena o ListenerRegistration
    private lateinit var mRegistrationFireStoreSnapshotListener: ListenerRegistration
}
