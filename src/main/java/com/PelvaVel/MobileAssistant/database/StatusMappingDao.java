/*
 * Reads, drops and adds the Status_Mappings rows of one connection id and carrier code in
 * DatabaseManager's database. insertAll only adds rows, so saving a new matching for a pair takes
 * deleteMatching first. The methods are synchronized on the DAO object, so separate instances do
 * not wait for each other.
 */
package com.PelvaVel.MobileAssistant.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.utils.DatabaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per connection and carrier, the store order status matched to each carrier status
 * (conn_id, carrier_code, carrier_status_code, store_status_code), in the Status_Mappings table.
 */
public class StatusMappingDao {

    private Context context;

    public StatusMappingDao(Context context) {
        this.context = context;
    }

    // carrier_status_code -> store_status_code
    public synchronized Map<String, String> getMatching(int connId, String carrierCode) {
        Map<String, String> matching = new HashMap<>();
        // connId is bound as text, so connection 7 is matched as "7".
        Cursor cursor = DatabaseManager.getInstance(context).getReadableDatabase()
                .query("Status_Mappings", null, "conn_id = ? AND carrier_code = ?",
                        new String[]{String.valueOf(connId), carrierCode}, null, null, null);
        while (cursor.moveToNext()) {
            // Keys are carrier status codes; if two rows share one, the row the cursor gives later
            // wins, and no rows give an empty map.
            matching.put(cursor.getString(cursor.getColumnIndex("carrier_status_code")),
                    cursor.getString(cursor.getColumnIndex("store_status_code")));
        }
        cursor.close();
        return matching;
    }

    public synchronized void deleteMatching(int connId, String carrierCode) {
        DatabaseManager.getInstance(context).getWritableDatabase().delete("Status_Mappings",
                "conn_id = ? AND carrier_code = ?", new String[]{String.valueOf(connId), carrierCode});
    }

    public synchronized void insertAll(List<ContentValues> matching) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        for (ContentValues row : matching) {
            db.insert("Status_Mappings", null, row);
        }
    }
}
