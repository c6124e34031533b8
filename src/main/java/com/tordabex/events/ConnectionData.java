/*
 * Plain holder of a store URL, title and group id; unset values are null and -1.
 */
package com.tordabex.events;

public class ConnectionData {
    public String storeUrl = null;
    public String storeTitle = null;
    public int groupId = -1;
}
