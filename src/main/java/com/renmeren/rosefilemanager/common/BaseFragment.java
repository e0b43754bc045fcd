/*
 * A base for fragments whose view comes from a layout id the subclass supplies. onCreateView sets
 * mContext to the host activity, inflates the layout into mView, then calls init(), so init can
 * rely on both fields.
 */
package com.renmeren.rosefilemanager.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Fragment base: inflates getInflateResourceId() into mView, sets mContext to the host activity,
 * then calls init().
 */
public abstract class BaseFragment extends Fragment {
    protected View mView;
    protected Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireActivity throws when the fragment is not attached, so mContext is never null once
        // init runs.
        mContext = requireActivity();
        mView = inflater.inflate(getInflateResourceId(), container, false);
        init();
        return mView;
    }

    public abstract void init();

    public abstract void onChangeFragment();

    public abstract int getInflateResourceId();
}
