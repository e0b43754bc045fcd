/*
 * A RecyclerView with a switch for fling. While the flag is off, fling() returns false without
 * handing the velocity to RecyclerView, so a swipe does not coast on after the finger lifts. The
 * flag starts on, so the widget acts as a plain RecyclerView until it is switched off.
 */
package com.renmeren.rosefilemanager.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose fling scrolling can be switched off.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private boolean mFlingScrollMove = true;

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlingScrollMove(boolean flingScrollMove) {
        mFlingScrollMove = flingScrollMove;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return mFlingScrollMove && super.fling(velocityX, velocityY);
    }
}
