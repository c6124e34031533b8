/*
 * Opens the app's SQLite database through a single shared helper. getInstance is synchronized and
 * creates the helper once, from the application context. onCreate builds every table when the
 * database file is first created. onUpgrade contains no statements.
 */
package com.tordabex.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database, StoreAssistant.db: the store connections and, per connection (conn_id),
 * the cached order statuses, currencies, store groups and their shops; the carriers with their
 * tracking statuses, and per connection the store status matched to each of them.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "StoreAssistant.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: it calls onCreate for a
     * new file and onUpgrade when this number is higher.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseManager instance;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived helper from holding on to an activity.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A connection is identified by its autoincrement id, which the other tables hold as
        // conn_id; the defaults fill columns an insert leaves out, e.g. request_method 'GET' and
        // store_group_id -1.
        db.execSQL("CREATE TABLE Connections ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid TEXT, "
                + "store_url TEXT, "
                + "store_title TEXT, "
                + "username TEXT, "
                + "userpass TEXT, "
                + "ssl_protocol TEXT DEFAULT 'Auto', "
                + "connection_type INTEGER DEFAULT 0, "
                + "module_version INTEGER DEFAULT 0, "
                + "cart_version TEXT, "
                + "session_key TEXT, "
                + "client_type INTEGER DEFAULT 0, "
                + "request_method TEXT DEFAULT 'GET', "
                + "store_group_id INTEGER DEFAULT -1, "
                + "shop_id_format INTEGER DEFAULT 0, "
                + "currency TEXT, "
                + "status_colors TEXT, "
                + "push_statuses TEXT, "
                + "order_statuses TEXT, "
                + "ask_pass INTEGER DEFAULT 0, "
                + "get_title INTEGER DEFAULT 0, "
                + "show_store_name INTEGER DEFAULT 0, "
                + "show_product_thumb INTEGER DEFAULT 0, "
                + "url_with_store_code INTEGER DEFAULT 0, "
                + "push_new_order INTEGER DEFAULT 0, "
                + "push_new_customer INTEGER DEFAULT 0, "
                + "play_notification_signal_until_it_is_reviewed INTEGER DEFAULT 0, "
                + "show_customer_without_orders INTEGER DEFAULT 0)");
        // These tables have no key, so nothing here rejects duplicate rows, and a connection's
        // rows can be found and deleted only by matching conn_id.
        db.execSQL("CREATE TABLE Store_Statuses (conn_id INTEGER, code TEXT, name TEXT)");
        db.execSQL("CREATE TABLE Currencies (conn_id INTEGER, code TEXT, name TEXT)");
        db.execSQL("CREATE TABLE Store_Groups (conn_id INTEGER, group_id TEXT, name TEXT, website TEXT)");
        db.execSQL("CREATE TABLE Store_Group_Shops (conn_id INTEGER, group_id TEXT, id_shop TEXT, name TEXT)");
        // The carrier tables have no conn_id; all connections share them, and carrier_code links
        // each status to its carrier.
        db.execSQL("CREATE TABLE Carriers (code TEXT, name TEXT)");
        db.execSQL("CREATE TABLE Carrier_Statuses (carrier_code TEXT, code TEXT, name TEXT)");
        // Each row links, for one connection, a carrier status of one carrier to a store status
        // code.
        db.execSQL("CREATE TABLE Status_Mappings (conn_id INTEGER, carrier_code TEXT, carrier_status_code TEXT, store_status_code TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
