// Stand-in for Firebase Instance ID: the instance's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
