// Stand-in for Firebase's InstanceIdResult (Firebase is served by no registry here).
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
