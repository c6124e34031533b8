/*
 * Manages Store_Group_Shops, the shops within a store group, keyed by conn_id and group_id.
 * Inserts take ContentValues rows as given. Loads filter by either key, both or neither, and
 * return id_shop and name. Deletes need both keys. Like the other DAOs, it gets the database from
 * DatabaseManager on every call and synchronizes each method on the instance.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class StoreGroupShopDao {

    private Context context;

    public StoreGroupShopDao(Context context) {
        this.context = context;
    }

    /**
     * Nothing is opened for an empty list, and each entry is inserted as one row.
     */
    public synchronized void insertStoreGroupShops(List<ContentValues> storeGroupShops) {
        if (storeGroupShops.size() > 0) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            if (db != null) {

                for (ContentValues storeGroupShop : storeGroupShops) {

                    db.insert("Store_Group_Shops", null, storeGroupShop);
                }
            }
        }
    }

    public synchronized List<ContentValues> loadStoreGroupShops(int connectionId, int groupId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadableDatabase();
        List<ContentValues> list = new ArrayList<>();

        String where = null;
        String[] whereArgs = null;

        // A connectionId of 0 or less adds no connection filter. If groupId is also 0 or less,
        // every shop row in the table is returned.
        if(connectionId > 0) {
            where =  "conn_id = ?";
            whereArgs = new String[]{String.valueOf(connectionId)};
        }

        // When a connection filter exists, the group filter is appended to it, so whereArgs is
        // rebuilt with both values in placeholder order. For example, (3, 7) binds conn_id to "3"
        // and group_id to "7".
        if (groupId > 0) {
            // With only a group, such as (0, 7), the clause is just "group_id =?" bound to "7".
            if (where == null) {
                where = "group_id =?";
                whereArgs = new String[]{String.valueOf(groupId)};
            } else {
                where += " AND group_id =?";
                whereArgs = new String[]{String.valueOf(connectionId), String.valueOf(groupId)};
            }
        }

        if (db != null) {
            Cursor cursor = db.query("Store_Group_Shops", null, where, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();

                        // Only id_shop and name are copied, so the rows do not say which group or
                        // connection they came from.
                        values.put("id_shop", cursor.getString(cursor.getColumnIndex("id_shop")));
                        values.put("name", cursor.getString(cursor.getColumnIndex("name")));

                        list.add(values);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Unlike loading, there is no wildcard here: both values are always bound, so only shops of
     * that group in that connection are removed. Returns the deleted count, or 0 without a
     * database.
     */
    public synchronized int deleteStoreGroupShops(int connId, int groupId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        if(db != null) {
            return db.delete("Store_Group_Shops", "conn_id = ? AND group_id =?", new String[]{String.valueOf(connId), String.valueOf(groupId)});
        }
        return 0;
    }
}
