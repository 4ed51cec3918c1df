// Stand-in for Firebase Crashlytics (no crash-report service here): log and recordException
// write to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
