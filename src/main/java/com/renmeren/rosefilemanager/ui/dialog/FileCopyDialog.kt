/*
 * Lets the user pick one of two COPY_TYPE values, SKIP by default, and highlights the chosen row
 * through its selected state. Tapping a row only changes mCopyType. The first button reports the
 * current choice to the OnFinishListener and dismisses, while the close icon and the third button
 * dismiss without reporting.
 */
package com.renmeren.rosefilemanager.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.common.BaseDialog

class FileCopyDialog : BaseDialog, View.OnClickListener {
    private var mCopyType = COPY_TYPE.SKIP
    private var mListener: OnFinishListener? = null
    private var mLlSkip: LinearLayout? = null
    private var mLlOverWrite: LinearLayout? = null

    /**
     * No listener is kept, so the first button just dismisses.
     */
    constructor(context: Context) : super(context, R.style.CustomDialogTheme) {
        mContext = context
    }

    constructor(context: Context, pListener: OnFinishListener) : super(
        context,
        R.style.CustomDialogTheme
    ) {
        mContext = context
        mListener = pListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_file_copy)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = mContext.getString(R.string.quitDialogTitle)
        mLlSkip = findViewById(R.id.ll_skip)
        mLlOverWrite = findViewById(R.id.ll_overwrite)
        // Runs before any click so the highlight shows the default SKIP choice.
        typeUpdate()
        mLlSkip?.setOnClickListener(this)
        mLlOverWrite?.setOnClickListener(this)
        val tvButtonFirst = findViewById<TextView>(R.id.tv_button_first)
        tvButtonFirst.setOnClickListener(this)
        val tvButtonThird = findViewById<TextView>(R.id.tv_button_third)
        tvButtonThird.setOnClickListener(this)
        val ivClose = findViewById<ImageView>(R.id.iv_popup_close)
        ivClose.setOnClickListener(this)
    }

    /**
     * Exactly one row is selected at a time, since mCopyType holds one value; the safe calls skip
     * rows not found in the layout.
     */
    private fun typeUpdate() {
        mLlSkip?.isSelected = mCopyType == COPY_TYPE.SKIP
        mLlOverWrite?.isSelected = mCopyType == COPY_TYPE.OVER_WRITE
    }

    override fun onClick(view:View) {
        when (view.id) {
            R.id.tv_button_first -> {
                // Reports whichever row was last tapped, or SKIP if none was.
                if(mListener!=null) mListener!!.copyType(mCopyType)
                dismiss()
            }
            R.id.ll_skip -> {
                mCopyType = COPY_TYPE.SKIP
                typeUpdate()
            }
            R.id.ll_overwrite -> {
                mCopyType = COPY_TYPE.OVER_WRITE
                typeUpdate()
            }
            // These paths leave mListener uncalled, so the caller receives no choice.
            R.id.iv_popup_close, R.id.tv_button_third -> {
                dismiss()
            }
        }
    }

    enum class COPY_TYPE {
        SKIP,
        OVER_WRITE
    }

    interface OnFinishListener {
        fun copyType(type: COPY_TYPE)
    }
}
