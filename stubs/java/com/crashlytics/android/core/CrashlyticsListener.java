package com.crashlytics.android.core;

/**
 * Stand-in for the Crashlytics listener interface; the stand-in never detects a crash.
 */
public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
