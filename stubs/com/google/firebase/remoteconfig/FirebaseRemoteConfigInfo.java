// Stand-in for Firebase Remote Config: information about the Remote Config instance (its settings).
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {

    FirebaseRemoteConfigSettings getConfigSettings();
}
