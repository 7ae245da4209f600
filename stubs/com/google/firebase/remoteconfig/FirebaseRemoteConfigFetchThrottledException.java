// Stand-in for Firebase Remote Config's FirebaseRemoteConfigFetchThrottledException (not served):
// the failure of a fetch that the backend throttled.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchThrottledException extends Exception {
    /**
     * The end time is kept only in the message here; Firebase's exception also returns it through
     * getThrottleEndTimeMillis.
     */
    public FirebaseRemoteConfigFetchThrottledException(long throttleEndTimeMillis) {
        super("Fetches are throttled until " + throttleEndTimeMillis);
    }
}
