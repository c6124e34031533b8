/*
 * Looks up a version string or a build number in a fixed in-memory table keyed by a group id and a
 * second id. That second id comes from MainApp.resolveStatus applied to a store URL, which is
 * either the current connection's or one the caller passes in, and it is matched against each
 * entry's feature id. No (group, feature) pair appears twice in the table, so at most one entry
 * can match. When none matches, the lookups fall back to "1.0.0" or 0.
 */
package com.tordabex.compatibility;

import com.tordabex.MainApp;

public class VersionTable {

    // group id, feature id, build, version
    private static VersionEntry[] entries = new VersionEntry[]{

            new VersionEntry(5001, 1, 23, "1.2.0"),
            new VersionEntry(5001, 3, 85, "1.2.0.1"),
            new VersionEntry(5001, 6, 1, "1.0.0"),

            new VersionEntry(5002, 1, 23, "1.2.0"),
            new VersionEntry(5002, 3, 85, "1.2.0.1"),
            new VersionEntry(5002, 2, 14, "1.1.9"),
            new VersionEntry(5002, 5, 1, "1.0.0"),
            new VersionEntry(5002, 6, 1, "1.0.0"),

            new VersionEntry(5003, 1, 24, "1.2.1"),
            new VersionEntry(5003, 3, 76, "1.0.0"),
            new VersionEntry(5003, 6, 1, "1.0.0"),

            new VersionEntry(5004, 3, 95, "1.3.2"),
            new VersionEntry(5004, 2, 18, "1.3.0"),
            new VersionEntry(5004, 5, 1, "1.0.0"),
            new VersionEntry(5004, 1, 37, "1.3.0"),
            new VersionEntry(5004, 4, 9, "1.2.0"),
            new VersionEntry(5004, 6, 1, "1.0.0"),

            new VersionEntry(5005, 1, 37, "1.3.0"),
            new VersionEntry(5005, 3, 95, "1.3.2"),
            new VersionEntry(5005, 2, 18, "1.3.0"),
            new VersionEntry(5005, 5, 1, "1.1.0"),
            new VersionEntry(5005, 4, 9, "1.2.0"),
            new VersionEntry(5005, 6, 1, "1.0.0"),

            new VersionEntry(5006, 1, 47, "1.3.10"),

            new VersionEntry(5007, 1, 51, "1.4.0"),
            new VersionEntry(5007, 2, 28, "1.4.0"),

            new VersionEntry(5008, 4, 24, "1.3.7"),
            new VersionEntry(5008, 1, 52, "1.4.1"),
            new VersionEntry(5008, 2, 29, "1.4.1"),
            new VersionEntry(5008, 3, 104, "1.4.6"),
            new VersionEntry(5008, 6, 6, "1.0.6"),

            new VersionEntry(5009, 1, 53, "1.4.2"),
            new VersionEntry(5009, 2, 31, "1.4.3"),
            new VersionEntry(5009, 4, 25, "1.4.0"),

            new VersionEntry(5010, 4, 25, "1.4.0"),
            new VersionEntry(5010, 2, 34, "1.4.6"),
            new VersionEntry(5010, 1, 57, "1.4.6"),

            new VersionEntry(5011, 4, 31, "1.4.7"),

            new VersionEntry(5012, 1, 60, "1.4.9"),

            new VersionEntry(5013, 1, 62, "1.4.11"),
            new VersionEntry(5013, 4, 37, "1.4.12"),
            new VersionEntry(5013, 2, 35, "1.4.7"),
            new VersionEntry(5013, 3, 106, "1.4.9"),
            new VersionEntry(5013, 6, 7, "1.0.8")

    };

    /**
     * Example: groupId 5004 with resolveStatus returning 3 scans down to the entry (5004, 3, 95,
     * "1.3.2") and returns "1.3.2". GroupId 5006 with the same resolved value finds no entry and
     * returns "1.0.0".
     */
    public static String getVersion(int groupId) {

        // Without a current connection there is no store URL to resolve, so the default version is
        // returned before resolveStatus is ever called.
        if (MainApp.getInstance().getCurrentConnection() == null)
        {
            return "1.0.0";
        }

        int g = MainApp.resolveStatus(MainApp.getInstance().getCurrentConnection().storeUrl);

        for (VersionEntry entry : entries) {
            if (entry.getFeatureId() == g && entry.getGroupId() == groupId) {
                return entry.getVersion();
            }
        }

        return "1.0.0";
    }

    /**
     * Does the same lookup as getVersion but returns the build number. For groupId 5004 and a
     * resolved value of 3 it gives 95; it gives 0 when there is no connection or no matching
     * entry.
     */
    public static int getBuild(int groupId) {

        if (MainApp.getInstance().getCurrentConnection() == null)
        {
            return 0;
        }

        int g = MainApp.resolveStatus(MainApp.getInstance().getCurrentConnection().storeUrl);

        for (VersionEntry entry : entries) {
            if (entry.getFeatureId() == g && entry.getGroupId() == groupId) {
                return entry.getBuild();
            }
        }

        return 0;
    }

    /**
     * Resolves the given link instead of the current connection's store URL, so it needs no active
     * connection. The link is passed to resolveStatus as it is, and 0 comes back when nothing
     * matches.
     */
    public static int getBuildFor(String link, int groupId) {

        int g = MainApp.resolveStatus(link);

        for (VersionEntry entry : entries) {
            if (entry.getFeatureId() == g && entry.getGroupId() == groupId) {
                return entry.getBuild();
            }
        }

        return 0;
    }
}
