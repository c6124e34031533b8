/*
 * Reads and writes store connections in the Connections table, getting the database from
 * DatabaseManager on every call instead of keeping a handle. Lookups by id, uid or a chosen column
 * all go through a query and fromCursor, which maps each column onto a Connection field, turns
 * null text into "" and supplies defaults for the protocol and the request method. Writes go
 * through toValues, which skips null text so an update keeps those stored columns, while integer
 * columns are always written. saveSslProtocol also copies the value into a preference keyed by the
 * connection id.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.connection.Connection;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The store connections in the Connections table of DatabaseManager. A row is read either as a
 * Connection or as a map of column name to text.
 */
public class ConnectionRepository {

    private static final String TABLE = "Connections";

    /**
     * Used for every database access through DatabaseManager and for the preference that
     * saveSslProtocol writes.
     */
    private Context context;

    public ConnectionRepository(Context context) {
        this.context = context;
    }

    /**
     * Every method calls this, so each operation asks DatabaseManager for the writable database
     * rather than caching it in a field.
     */
    private SQLiteDatabase db() {
        return DatabaseManager.getInstance(context).getWritableDatabase();
    }

    /**
     * Only calls db(), so the database is opened before the first query; the handle is not kept.
     */
    public void open() {
        db();
    }

    public Connection getConnectionById(int id) {
        return findOne("id = ?", String.valueOf(id));
    }

    public Connection getConnectionByUid(String uid) {
        return findOne("uid = ?", uid);
    }

    public Connection getFirstConnection() {
        // Ordered by id with a limit of 1, so this is the row with the lowest id, or null when the
        // table is empty.
        try (Cursor cursor = db().query(TABLE, null, null, null, null, null, "id", "1")) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    public List<Connection> getConnections() {
        List<Connection> connections = new ArrayList<>();
        // Rows come in ascending id order; an empty table gives an empty list, never null.
        try (Cursor cursor = db().query(TABLE, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                connections.add(fromCursor(cursor));
            }
        }
        return connections;
    }

    public boolean hasConnections() {
        // Reads only the id column and at most one row, which is enough to tell an empty table
        // from a non-empty one.
        try (Cursor cursor = db().query(TABLE, new String[]{"id"}, null, null, null, null, null, "1")) {
            return cursor.getCount() > 0;
        }
    }

    public boolean connectionExists(String uid) {
        // A null uid is answered false without running a query.
        return uid != null && getConnectionByUid(uid) != null;
    }

    /**
     * The row as column name to text, null columns as "". Empty when there is no such row.
     */
    public HashMap<String, String> loadConnection(int id) {
        HashMap<String, String> row = new HashMap<>();
        try (Cursor cursor = db().query(TABLE, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                // Every column is read as text, integer ones included, so a client_type of 2 is
                // stored in the map as "2".
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String value = cursor.getString(i);
                    row.put(cursor.getColumnName(i), value == null ? "" : value);
                }
            }
        }
        return row;
    }

    // Returns the new id, or -1
    public int addConnection(Connection connection) {
        // SQLiteDatabase.insert returns the new row id as a long, or -1 on failure, and the cast
        // narrows it to int. toValues writes no id column, so the database assigns the id.
        return (int) db().insert(TABLE, null, toValues(connection));
    }

    /**
     * Updates the row with the connection's uid, else the row with its id. Values still null are
     * left as stored. Returns the local id of the row, or 0 when there is none.
     */
    public int updateConnection(Connection connection) {
        int id = connection.id;
        // A stored row with the same uid wins over connection.id. For example, a connection with
        // id 0 whose uid is stored at id 5 updates row 5 and returns 5.
        if (connection.uid != null && !connection.uid.isEmpty()) {
            Connection stored = getConnectionByUid(connection.uid);
            if (stored != null) {
                id = stored.id;
            }
        }
        // With no uid match and no positive id there is no row to update, so nothing is written.
        if (id <= 0) {
            return 0;
        }
        // toValues leaves out null text fields, so those columns keep their stored values; integer
        // fields are always overwritten.
        int rows = db().update(TABLE, toValues(connection), "id = ?", new String[]{String.valueOf(id)});
        return rows > 0 ? id : 0;
    }

    // Updates the given columns of the rows with this store URL
    public int update(ContentValues values, String storeUrl) {
        // Every row with that store URL is changed; the result is the number of rows updated.
        return db().update(TABLE, values, "store_url = ?", new String[]{storeUrl});
    }

    public int deleteConnection(String uid) {
        // Returns the number of rows removed, which is 0 when no row has the uid.
        return db().delete(TABLE, "uid = ?", new String[]{uid});
    }

    public void updateClientType(Connection connection) {
        ContentValues values = new ContentValues();
        // Only client_type changes, in the row matching connection.id; the uid is not consulted.
        values.put("client_type", connection.clientType);
        db().update(TABLE, values, "id = ?", new String[]{String.valueOf(connection.id)});
    }

    // The protocol is also kept in the preference ssl_protocol<id> that the settings screen shows
    public void saveSslProtocol(int id, String protocol) {
        ContentValues values = new ContentValues();
        values.put("ssl_protocol", protocol);
        db().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
        // The preference key is the prefix followed by the id, so id 3 gives ssl_protocol3.
        new PreferenceController(context).putString("ssl_protocol" + id, protocol);
    }

    /**
     * The id of the connection whose column equals value, narrowed to the store group when
     * groupId is above 0 and to the id when connectionId is above 0. 0 when none.
     */
    public int findConnectionId(String column, String value, int groupId, int connectionId) {
        // column is placed into the SQL text as given, so it must be a column name of the table;
        // only the value and the ids are bound as arguments.
        String where = column + " = ?";
        List<String> args = new ArrayList<>();
        args.add(value);
        if (groupId > 0) {
            where += " AND store_group_id = ?";
            args.add(String.valueOf(groupId));
        }
        if (connectionId > 0) {
            where += " AND id = ?";
            args.add(String.valueOf(connectionId));
        }
        // Example: column uid, value x, groupId 2 and connectionId 0 give "uid = ? AND
        // store_group_id = ?" with the arguments x and 2. The id order and the limit of 1 return
        // the lowest matching id.
        try (Cursor cursor = db().query(TABLE, new String[]{"id"}, where, args.toArray(new String[0]), null, null, "id", "1")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    // 1 when the notification should ring until it is seen
    public int getVibrateSetting(int id) {
        Connection connection = getConnectionById(id);
        // A missing connection reads as 0, the same value as the setting being off.
        return connection == null ? 0 : connection.ringUntilReviewed;
    }

    private Connection findOne(String where, String arg) {
        // When several rows match, the first row the cursor returns is used.
        try (Cursor cursor = db().query(TABLE, null, where, new String[]{arg}, null, null, null)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    private static Connection fromCursor(Cursor c) {
        Connection connection = new Connection();
        // id and uid are read directly, so a null uid stays null, while the other text columns
        // become "" through text().
        connection.id = c.getInt(c.getColumnIndex("id"));
        connection.uid = c.getString(c.getColumnIndex("uid"));
        connection.storeUrl = text(c, "store_url");
        connection.title = text(c, "store_title");
        connection.login = text(c, "username");
        connection.password = text(c, "userpass");
        String protocol = text(c, "ssl_protocol");
        // An empty or null stored protocol reads as "Auto".
        connection.protocol = protocol.isEmpty() ? "Auto" : protocol;
        connection.connectionType = c.getInt(c.getColumnIndex("connection_type"));
        connection.moduleVersion = c.getInt(c.getColumnIndex("module_version"));
        connection.setVersion(text(c, "cart_version"));
        connection.sessionKey = text(c, "session_key");
        connection.clientType = c.getInt(c.getColumnIndex("client_type"));
        String method = text(c, "request_method");
        // An empty or null stored method reads as "GET".
        connection.setRequestMethod(method.isEmpty() ? "GET" : method);
        connection.shopId = c.getInt(c.getColumnIndex("store_group_id"));
        connection.shopIdFormat = c.getInt(c.getColumnIndex("shop_id_format"));
        connection.currencyCode = text(c, "currency");
        connection.statusColors = text(c, "status_colors");
        connection.pushStatuses = text(c, "push_statuses");
        connection.orderStatuses = text(c, "order_statuses");
        connection.askPassword = c.getInt(c.getColumnIndex("ask_pass"));
        connection.fetchTitle = c.getInt(c.getColumnIndex("get_title"));
        connection.showStoreName = c.getInt(c.getColumnIndex("show_store_name"));
        connection.showProductThumbs = c.getInt(c.getColumnIndex("show_product_thumb"));
        connection.urlWithStoreCode = c.getInt(c.getColumnIndex("url_with_store_code"));
        connection.pushNewOrder = c.getInt(c.getColumnIndex("push_new_order"));
        connection.pushNewCustomer = c.getInt(c.getColumnIndex("push_new_customer"));
        connection.ringUntilReviewed = c.getInt(c.getColumnIndex("play_notification_signal_until_it_is_reviewed"));
        connection.withOrdersOnly = c.getInt(c.getColumnIndex("show_customer_without_orders"));
        return connection;
    }

    private static String text(Cursor c, String column) {
        // Maps SQL NULL to "", so callers can test isEmpty() without a null check.
        String value = c.getString(c.getColumnIndex(column));
        return value == null ? "" : value;
    }

    private static ContentValues toValues(Connection connection) {
        // There is no id column here, so the same values serve an insert and an update by id.
        ContentValues values = new ContentValues();
        putText(values, "uid", connection.uid);
        putText(values, "store_url", connection.storeUrl);
        putText(values, "store_title", connection.title);
        putText(values, "username", connection.login);
        putText(values, "userpass", connection.password);
        putText(values, "ssl_protocol", connection.protocol);
        values.put("connection_type", connection.connectionType);
        values.put("module_version", connection.moduleVersion);
        putText(values, "cart_version", connection.getVersion());
        putText(values, "session_key", connection.sessionKey);
        values.put("client_type", connection.clientType);
        putText(values, "request_method", connection.getRequestMethod());
        values.put("store_group_id", connection.shopId);
        values.put("shop_id_format", connection.shopIdFormat);
        putText(values, "currency", connection.currencyCode);
        putText(values, "status_colors", connection.statusColors);
        putText(values, "push_statuses", connection.pushStatuses);
        putText(values, "order_statuses", connection.orderStatuses);
        values.put("ask_pass", connection.askPassword);
        values.put("get_title", connection.fetchTitle);
        values.put("show_store_name", connection.showStoreName);
        values.put("show_product_thumb", connection.showProductThumbs);
        values.put("url_with_store_code", connection.urlWithStoreCode);
        values.put("push_new_order", connection.pushNewOrder);
        values.put("push_new_customer", connection.pushNewCustomer);
        values.put("play_notification_signal_until_it_is_reviewed", connection.ringUntilReviewed);
        values.put("show_customer_without_orders", connection.withOrdersOnly);
        return values;
    }

    private static void putText(ContentValues values, String column, String value) {
        // Skipping null rather than putting null keeps the stored value on an update and leaves
        // the column out of an insert.
        if (value != null) {
            values.put(column, value);
        }
    }
}
