/*
 * Holds one row pairing a group id and a feature id with a build number and a version string. The
 * constructor takes its arguments in the order group, product, build, version, and stores
 * productId as the feature id.
 */
package com.tordabex.compatibility;

class VersionEntry {

    private int groupId;
    private int featureId;
    private String version;
    private int build;

    VersionEntry(int groupId, int productId,  int build, String version) {
        this.groupId = groupId;
        this.featureId = productId;
        this.build = build;
        this.version = version;
    }

    int getGroupId() {
        return groupId;
    }

    int getFeatureId() {
        return featureId;
    }

    String getVersion() {
        return version;
    }

    int getBuild() { return build;}
}
