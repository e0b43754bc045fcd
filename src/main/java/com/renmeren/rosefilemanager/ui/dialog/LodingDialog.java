/*
 * Progress-style dialog whose title and message come from its Type, closed either by its close
 * button or by a file-delete-complete broadcast. onCreate builds the views and fills the texts
 * through initType. onStart registers the receiver on mContext and onStop unregisters it, so the
 * broadcast only dismisses the dialog while it is started. The close button notifies the optional
 * onCancelListener before dismissing.
 */
package com.renmeren.rosefilemanager.ui.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.BaseDialog;
import com.renmeren.rosefilemanager.common.Define;

public class LodingDialog extends BaseDialog implements View.OnClickListener {
    private TextView mTvTitle;
    private TextView mTvContent;
    private Context mContext;
    private Type mType;
    private onCancelListener mListener;

    public void setListener(onCancelListener listener) {
        this.mListener = listener;
    }

    public LodingDialog(Context context, Type type) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loding);
        mTvTitle = findViewById(R.id.tv_title);
        mTvContent = findViewById(R.id.tv_dialog_content);
        ImageView ivClose = findViewById(R.id.iv_popup_close);
        ivClose.setOnClickListener(this);
        initType();
    }

    private void initType() {
        switch (mType) {
            case NETWORK:
                mTvTitle.setText(R.string.loading_title);
                mTvContent.setText(R.string.file_list_dir_msg);
                break;
            case FILE_DELETE:
                mTvTitle.setText(R.string.delete);
                mTvContent.setText(R.string.delete_loading_content);
                break;
        }
    }

    /**
     * Does nothing before onCreate has run, because mTvContent is only assigned there, and text
     * passed before then is not kept.
     */
    public void setMainText(String text) {
        if (mTvContent != null) {
            mTvContent.setText(text);
        }
    }


    @Override
    protected void onStart() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Define.ACTION_ROSE_FILE_DELETE_COMPLETE);
        mContext.registerReceiver(mIntentReceiver, filter);
    }

    @Override
    protected void onStop() {
        mContext.unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_popup_close:
                if (mListener != null) {
                    mListener.onCancel();
                }
                dismiss();
                break;
        }
    }

    public interface onCancelListener {
        void onCancel();
    }

    /**
     * Dismissing here leads to onStop, which unregisters this same receiver.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case Define.ACTION_ROSE_FILE_DELETE_COMPLETE:
                    dismiss();
                    break;
            }

        }
    };

    public enum Type {
        NETWORK,
        FILE_DELETE
    }
}
