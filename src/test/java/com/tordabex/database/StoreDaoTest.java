/*
 * Checks that the status and group-shop DAOs of the app's local database store rows under a
 * conn_id and give back only the rows that match the filters passed in.
 */
package com.tordabex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The per-connection tables of StoreAssistant.db keep each connection's rows apart. */
@RunWith(RobolectricTestRunner.class)
public class StoreDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a row with conn_id plus name/value pairs read two at a time. An odd number of strings
     * throws when the last value is read, and every value is stored as a String.
     */
    private static ContentValues row(int connId, String... pairs) {
        ContentValues values = new ContentValues();
        values.put("conn_id", connId);
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void statusesAreStoredLoadedAndDeletedPerConnection() {
        StoreStatusDao dao = new StoreStatusDao(context);
        dao.insertStoreStatuses(Arrays.asList(row(1, "code", "2", "name", "Payment accepted"),
                row(1, "code", "4", "name", "Shipped"), row(2, "code", "5", "name", "Delivered")));

        // Two of the three inserted rows belong to connection 1. The check on the first row shows
        // they come back in the order they were inserted.
        List<ContentValues> first = dao.loadStoreStatuses(1);
        assertEquals(2, first.size());
        assertEquals("Payment accepted", first.get(0).getAsString("name"));

        // Deleting connection 1's statuses leaves connection 2's row in place.
        dao.deleteStoreStatuses(1);
        assertFalse(dao.hasStoreStatus(1));
        assertTrue(dao.hasStoreStatus(2));
    }

    @Test
    public void shopsAreFilteredByConnectionAndGroup() {
        StoreGroupShopDao dao = new StoreGroupShopDao(context);
        dao.insertStoreGroupShops(Arrays.asList(row(3, "group_id", "1", "id_shop", "1", "name", "Main"),
                row(3, "group_id", "2", "id_shop", "3", "name", "B2B"), row(4, "group_id", "1", "id_shop", "9", "name", "Other")));

        // A group of 0 returns all of connection 3's shops. The last check shows a connection of 0
        // returning the group-2 shop of any connection.
        assertEquals(2, dao.loadStoreGroupShops(3, 0).size());
        List<ContentValues> group = dao.loadStoreGroupShops(3, 2);
        assertEquals(1, group.size());
        assertEquals("B2B", group.get(0).getAsString("name"));
        assertEquals(1, dao.loadStoreGroupShops(0, 2).size());
    }
}
