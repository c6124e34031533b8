/*
 * Stores, reads and removes rows of the Currencies table through the shared database from
 * DatabaseManager, with each row passed as ContentValues. Rows carry a conn_id, so one
 * connection's currencies can be loaded or removed apart from the others. Every method is
 * synchronized on the DAO instance, so calls on one instance run one at a time.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class CurrencyDao {

    private Context context;

    public CurrencyDao(Context context) {
        this.context = context;
    }

    /**
     * Each ContentValues entry becomes one row as given. An empty list returns before the database
     * is opened, and a null database makes the call do nothing.
     */
    public synchronized void insertCurrencies(List<ContentValues> currencyValues) {
        if(currencyValues.size() > 0) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            if (db != null) {

                for (ContentValues orderCurrency: currencyValues) {

                    db.insert("Currencies", null, orderCurrency);
                }
            }
        }
    }

    public synchronized List<ContentValues> loadCurrencies(int connectionId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadableDatabase();
        List<ContentValues> orders = new ArrayList<>();

        String where = null;
        String[] whereArgs = null;

        // A connectionId of 0 or less leaves the filter null, so every connection's rows are
        // returned. For 5, only rows whose conn_id is "5" match.
        if(connectionId > 0) {
            where = "conn_id = ?";
            whereArgs = new String[]{String.valueOf(connectionId)};
        }

        if (db != null) {
            Cursor cursor = db.query("Currencies", null, where, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        // Only code and name are copied out, so other columns, conn_id included,
                        // are not in the result.
                        ContentValues values = new ContentValues();

                        values.put("code", cursor.getString(cursor.getColumnIndex("code")));
                        values.put("name", cursor.getString(cursor.getColumnIndex("name")));

                        orders.add(values);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return orders;
    }

    /**
     * Returns the number of deleted rows, or 0 when no database is available.
     */
    public synchronized int deleteCurrencies(int connId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        if (db != null) {
            return db.delete("Currencies", "conn_id = ?", new String[]{String.valueOf(connId)});
        }
        return 0;
    }
}
