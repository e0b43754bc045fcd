/*
 * Shows the progress of a copy run driven by the FileCopyManager singleton: an overall bar
 * counting files, a per-file bar in percent, the current file name and the number of files left.
 * onCreate inflates the layout, registers copyListener with the manager and calls currentCheck.
 * From then on the manager drives the views through onCopyComplete, currentUpdate and onFinish.
 * Dismissal unregisters the listener, and the cancel button also calls copyCancel before closing.
 */
package com.renmeren.rosefilemanager.ui.dialog

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.common.BaseDialog
import com.renmeren.rosefilemanager.data.CopyData
import com.renmeren.rosefilemanager.manager.FileCopyManager

class StorageCopyDialog(context: Context) : BaseDialog(context, R.style.CustomDialogTheme),
    View.OnClickListener {
    private var mTvClose: TextView? = null
    private var mTvCancel: TextView? = null
    var mTvCopyFileName: TextView? = null
    private var mTvCopyState: TextView? = null
    var mTvLeftOvers: TextView? = null
    var mTvProgress: TextView? = null
    var mTvCurProgress: TextView? = null
    var mPbProgress: ProgressBar? = null
    var mPbCurProgress: ProgressBar? = null

    init {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_storage_copy)
        init()
    }

    private fun init() {
        mTvCopyFileName = findViewById(R.id.tv_copy_file_name)
        mTvCopyState = findViewById(R.id.tv_copy_state)
        mTvLeftOvers = findViewById(R.id.tv_leftovers)
        mTvProgress = findViewById(R.id.tv_progress)
        mTvCurProgress = findViewById(R.id.tv_cur_progress)
        mTvClose = findViewById(R.id.tv_close)
        mTvCancel = findViewById(R.id.tv_cancel)
        mPbProgress = findViewById(R.id.pb_progress)
        mPbCurProgress = findViewById(R.id.pb_cur_progress)
        // copyListener is a property initialised at construction, so it already exists when
        // onCreate calls init.
        FileCopyManager.getInstance().setListener(copyListener)
        FileCopyManager.getInstance().currentCheck()
        // Once dismissed, the manager no longer holds this dialog, unless a newer one took over.
        setOnDismissListener { if (FileCopyManager.mListener === copyListener) FileCopyManager.getInstance().setListener(null) }

        if (mTvClose != null) mTvClose!!.setOnClickListener(this)
        if (mTvCancel != null) mTvCancel!!.setOnClickListener(this)
    }

    override fun onClick(v:View) {
        when (v.id) {
            R.id.tv_close -> {
                // Closes the dialog without calling copyCancel.
                dismiss()
            }
            R.id.tv_cancel -> {
                FileCopyManager.getInstance().copyCancel()
                dismiss()
            }
        }
    }

    /**
     * Callbacks from FileCopyManager; every view is reached through a safe call or a null check,
     * so views not found in the layout are skipped.
     */
    private val copyListener = object : FileCopyManager.onFinishListener {
        override fun onCopyComplete(
            data: CopyData?, progress:Int,
            totalCnt:Int
        ) {
            if (data != null) {
                val from = data.from
                if (from != null) {
                    val fileName = from.name

                    if (fileName != null) {
                        if ( mTvCopyFileName!=null) {
                            mTvCopyFileName!!.text = fileName
                        }
                    }
                }
            }

            // Example: progress 3 of totalCnt 8 gives 37.5, truncated to 37%, and the left-overs
            // text receives 5.
            val percent = (progress.toDouble() / totalCnt.toDouble() * 100).toInt()
            mPbProgress?.max = totalCnt
            mPbProgress?.progress = progress
            if (mTvLeftOvers != null) {
                var formatString: String = mContext.getString(R.string.copy_file_left_overs)
                formatString = String.format(formatString, (totalCnt - progress))
                mTvLeftOvers!!.text = formatString
            }
            mTvProgress?.text = "$percent%"
            // The per-file bar restarts at 0 for each file reported here; currentUpdate then
            // advances it.
            mPbCurProgress?.max = 100
            mPbCurProgress?.progress = 0
            mTvCurProgress?.text = "0%"
        }


        override fun currentUpdate(curSize: Long, copySize: Long) {
            // Example: curSize 512 of copySize 2048 gives 25%; the value is truncated, not
            // rounded.
            val percent = (curSize.toDouble() / copySize.toDouble() * 100).toInt()
            mPbCurProgress?.max = 100
            mPbCurProgress?.progress = percent
            mTvCurProgress?.text = "$percent%"

        }

        override fun onFinish() {

            mPbCurProgress?.max = 100
            mPbCurProgress?.progress = 100
            mTvCurProgress?.text = "100%"
            // Handler() binds to the looper of the thread calling onFinish; the one-second delay
            // keeps the 100% state visible before the dialog closes.
            Handler().postDelayed(
                { dismiss() },
                1000)

        }
    }
}
