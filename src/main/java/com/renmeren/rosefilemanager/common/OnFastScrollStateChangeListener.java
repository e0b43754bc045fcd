/*
 * Callback pair signalling when fast scrolling begins and ends.
 */
package com.renmeren.rosefilemanager.common;

public interface OnFastScrollStateChangeListener {
    void onFastScrollStart();
    void onFastScrollStop();
}
