package com.renmeren.rosefilemanager.common;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog base with a theme; subclasses set mContext.
 */
public class BaseDialog extends Dialog {
    protected Context mContext;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
