/*
 * Reads, deletes and adds the Carrier_Statuses rows of one carrier code in DatabaseManager's
 * database, passing rows as ContentValues. insertAll only adds rows, so replacing a carrier's
 * statuses takes deleteByCarrier first. The methods are synchronized on the DAO object, so only
 * calls on the same instance wait for each other.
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
 * The tracking statuses of each carrier (carrier_code, code, name), in the Carrier_Statuses table.
 */
public class CarrierStatusDao {

    private Context context;

    public CarrierStatusDao(Context context) {
        this.context = context;
    }

    /**
     * Each row keeps only code and name; no matching rows give an empty list.
     */
    public synchronized List<ContentValues> getByCarrier(String carrierCode) {
        List<ContentValues> statuses = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance(context).getReadableDatabase()
                .query("Carrier_Statuses", null, "carrier_code = ?", new String[]{carrierCode}, null, null, null);
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("code", cursor.getString(cursor.getColumnIndex("code")));
            values.put("name", cursor.getString(cursor.getColumnIndex("name")));
            statuses.add(values);
        }
        cursor.close();
        return statuses;
    }

    public synchronized void deleteByCarrier(String carrierCode) {
        DatabaseManager.getInstance(context).getWritableDatabase()
                .delete("Carrier_Statuses", "carrier_code = ?", new String[]{carrierCode});
    }

    /**
     * Rows are inserted one at a time in list order; an empty list writes nothing.
     */
    public synchronized void insertAll(List<ContentValues> statuses) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        for (ContentValues status : statuses) {
            db.insert("Carrier_Statuses", null, status);
        }
    }
}
