/*
 * Keeps the Store_Groups table for each connection. It inserts rows given as ContentValues, loads
 * them back with group_id, name and website, and deletes all rows of one conn_id. The database is
 * fetched from the DatabaseManager singleton on every call, and each method is synchronized on the
 * DAO instance.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class StoreGroupDao {

    private Context context;

    public StoreGroupDao(Context context) {
        this.context = context;
    }

    /**
     * An empty list skips opening the database. Each entry is inserted unchanged, with no check
     * for a group that is already stored.
     */
    public synchronized void insertStoreGroups(List<ContentValues> storeGroups) {
        if (storeGroups.size() > 0) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            if (db != null) {

                for (ContentValues orderCurrency : storeGroups) {

                    db.insert("Store_Groups", null, orderCurrency);
                }
            }
        }
    }

    public synchronized List<ContentValues> loadStoreGroups(int connectionId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadableDatabase();
        List<ContentValues> orders = new ArrayList<>();

        String where = null;
        String[] whereArgs = null;

        // Values of 0 or less mean no filter, so the store groups of all connections are loaded
        // together.
        if(connectionId > 0) {
            where = "conn_id = ?";
            whereArgs = new String[]{String.valueOf(connectionId)};
        }

        if (db != null) {
            Cursor cursor = db.query("Store_Groups", null, where, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        ContentValues values = new ContentValues();

                        // group_id is read with getString, so callers get it as text in the
                        // result.
                        values.put("group_id", cursor.getString(cursor.getColumnIndex("group_id")));
                        values.put("name", cursor.getString(cursor.getColumnIndex("name")));
                        values.put("website", cursor.getString(cursor.getColumnIndex("website")));

                        orders.add(values);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return orders;
    }

    /**
     * Removes every group row of the connection and returns how many went. It also returns 0 when
     * the database is null.
     */
    public synchronized int deleteStoreGroups(int connId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        if (db != null) {
            return db.delete("Store_Groups", "conn_id = ?", new String[]{String.valueOf(connId)});
        }
        return 0;
    }
}
