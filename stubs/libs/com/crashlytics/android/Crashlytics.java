package com.crashlytics.android;

/**
 * Stand-in for Crashlytics, a crash-reporting cloud service that is not served here. It reports
 * nothing; it only lets the app run.
 */
public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }
}
