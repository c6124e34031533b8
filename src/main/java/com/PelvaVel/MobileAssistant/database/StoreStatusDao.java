/*
 * Reads, clears and refills the Carriers table in DatabaseManager's database with no filter, so
 * every call covers all rows. insertAll only adds rows, so replacing the list takes deleteAll
 * first. The methods are synchronized on the DAO object only.
 */
package com.PelvaVel.MobileAssistant.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The carriers of the tracking status matching (code, name), in the Carriers table; one list for
 * all connections.
 */
public class StoreStatusDao {

    private Context context;

    public StoreStatusDao(Context context) {
        this.context = context;
    }

    public synchronized List<ContentValues> getAll() {
        List<ContentValues> carriers = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance(context).getReadableDatabase()
                .query("Carriers", null, null, null, null, null, null);
        // Each row keeps only code and name; an empty table gives an empty list.
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("code", cursor.getString(cursor.getColumnIndex("code")));
            values.put("name", cursor.getString(cursor.getColumnIndex("name")));
            carriers.add(values);
        }
        cursor.close();
        return carriers;
    }

    public synchronized void deleteAll() {
        // A null where clause and null arguments delete every row of the table.
        DatabaseManager.getInstance(context).getWritableDatabase().delete("Carriers", null, null);
    }

    public synchronized void insertAll(List<ContentValues> carriers) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        // One insert per entry in list order; an empty list writes nothing.
        for (ContentValues carrier : carriers) {
            db.insert("Carriers", null, carrier);
        }
    }
}
