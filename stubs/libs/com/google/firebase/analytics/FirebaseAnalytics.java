package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, Google's cloud service (its served releases are androidx-only
 * and do not fit this android.support app). It records nothing; it only lets the app run.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
