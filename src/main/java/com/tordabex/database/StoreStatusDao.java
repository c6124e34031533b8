/*
 * Saves, loads and deletes Store_Statuses rows per connection, and builds code-to-name lookups
 * from them. getNamesByCode goes through loadStoreStatuses, while hasStoreStatus runs its own
 * query only to see whether rows exist. The database comes from DatabaseManager on each call.
 * Every method but getNamesByCode is synchronized, and getNamesByCode still takes the lock while
 * it loads.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreStatusDao {

    private Context context;

    public StoreStatusDao(Context context) {
        this.context = context;
    }

    /**
     * An empty list returns before the database is opened, and each entry is inserted as one row.
     */
    public synchronized void insertStoreStatuses(List<ContentValues> storeStatuses) {
        if (storeStatuses.size() > 0) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            if (db != null) {

                for (ContentValues storeStatus : storeStatuses) {

                    db.insert("Store_Statuses", null, storeStatus);
                }
            }
        }
    }

    /**
     * Returns how many status rows of the connection were deleted, or 0 when the database is null.
     */
    public synchronized int deleteStoreStatuses(int connId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        if (db != null) {
            return db.delete("Store_Statuses", "conn_id = ?", new String[]{String.valueOf(connId)});
        }
        return 0;
    }

    public synchronized List<ContentValues> loadStoreStatuses(int connId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadableDatabase();
        List<ContentValues> statuses = new ArrayList<>();

        String where = null;
        String[] whereArgs = null;

        // Here the cut-off is -1, not 0. So connId 0 loads only rows whose conn_id is "0", and
        // only negative values such as -1 load the statuses of every connection.
        if(connId > -1) {
            where = "conn_id = ?";
            whereArgs = new String[]{String.valueOf(connId)};
        }

        if (db != null) {
            Cursor cursor = db.query("Store_Statuses", null, where, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        ContentValues values = new ContentValues();

                        // Only code and name are copied into each result entry.
                        values.put("code", cursor.getString(cursor.getColumnIndex("code")));
                        values.put("name", cursor.getString(cursor.getColumnIndex("name")));

                        statuses.add(values);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return statuses;
    }

    // code -> name of the connection's statuses
    public Map<String, String> getNamesByCode(int connId) {
        // If two rows share a code, the one read later wins. A connection with no rows gives an
        // empty map.
        Map<String, String> names = new HashMap<>();
        for (ContentValues status : loadStoreStatuses(connId)) {
            names.put(status.getAsString("code"), status.getAsString("name"));
        }
        return names;
    }

    /**
     * Returns false for connId 0 or less without querying, while loadStoreStatuses does query for
     * 0.
     */
    public synchronized boolean hasStoreStatus(int connId) {
        if (connId <= 0) {
            return false;
        }

        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadableDatabase();
        if (db == null) {
            return false;
        }

        Cursor c = db.query("Store_Statuses", null, "conn_id = ?", new String[]{String.valueOf(connId)}, null, null, null);
        if (c == null) {
            return false;
        }

        // One matching row is enough for true, and the cursor is closed on both paths before
        // returning.
        if (c.getCount() > 0) {
            c.close();
            return true;
        }

        c.close();
        return false;
    }
}
