package com.renmeren.rosefilemanager.common;

import android.os.SystemClock;

/**
 * checkTime() is true for a call that comes within the interval of the last accepted call; a call
 * that returns false is accepted and starts a new interval.
 */
public class ClickTimeCheckManager {
    private final long mInterval;
    private long mLastTime = -1;

    public ClickTimeCheckManager(long intervalMs) {
        mInterval = intervalMs;
    }

    public boolean checkTime() {
        long now = SystemClock.elapsedRealtime();
        if (mLastTime >= 0 && now - mLastTime < mInterval) {
            return true;
        }
        mLastTime = now;
        return false;
    }
}
