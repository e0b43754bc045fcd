/*
 * Drives a dialog that stays open while a pre-copy check runs. onCreate wires both buttons and
 * starts the check only when both sources and target were given. onStart registers one receiver
 * and onStop unregisters it, so broadcasts are heard only while the dialog is started. Either
 * button dismisses the dialog; only the cancel button first asks FileCheckManager to stop the
 * check.
 */
package com.renmeren.rosefilemanager.ui.dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.common.BaseDialog
import com.renmeren.rosefilemanager.common.Define
import com.renmeren.rosefilemanager.common.FileInfo
import com.renmeren.rosefilemanager.manager.FileCheckManager
import java.io.File

/**
 * Shows that the capacity check before a copy is running. Built with the files, the target folder
 * and the copy type it starts FileCheckManager.check; built with the context alone it shows the
 * check that already runs. It closes on the check-complete and check-cancel broadcasts.
 */
class StorageFileCapacityCheckDialog(context: Context) : BaseDialog(context, R.style.CustomDialogTheme),
    View.OnClickListener {
    private var mFromArr: ArrayList<FileInfo>? = null
    private var mToFile: File? = null
    /**
     * SKIP stays when the one-argument constructor is used, but the copy type is only read when
     * sources and target are set, and the four-argument constructor sets all three together.
     */
    private var mCopyType = FileCopyDialog.COPY_TYPE.SKIP

    init {
        // BaseDialog declares mContext but leaves it unset, so it is filled here, before onCreate,
        // onStart or onStop read it.
        mContext = context
    }

    constructor(context: Context, fromArr: ArrayList<FileInfo>, toFile: File, copyType: FileCopyDialog.COPY_TYPE) : this(context) {
        mFromArr = fromArr
        mToFile = toFile
        mCopyType = copyType
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_file_capacity_check)
        findViewById<View>(R.id.tv_close).setOnClickListener(this)
        findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        // The properties are copied into locals so the null checks smart-cast; both must be
        // non-null, which only the four-argument constructor makes true.
        val fromArr = mFromArr
        val toFile = mToFile
        if (fromArr != null && toFile != null) {
            FileCheckManager.getInstance().check(mContext, fromArr, toFile, mCopyType)
        }
    }

    override fun onStart() {
        val filter = IntentFilter()
        filter.addAction(Define.ACTION_ROSE_FILE_CHECK_COMPLETE)
        filter.addAction(Define.ACTION_ROSE_FILE_CHECK_CANCEL)
        // The matching unregister is in onStop; unregisterReceiver throws for a receiver that is
        // not registered, so each onStart must be paired with one onStop.
        mContext.registerReceiver(mIntentReceiver, filter)
    }

    override fun onStop() {
        mContext.unregisterReceiver(mIntentReceiver)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_cancel) {
            // Only the cancel button stops the check; the close button just hides the dialog and
            // leaves the check running.
            FileCheckManager.getInstance().checkCancel()
        }
        dismiss()
    }

    private val mIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both actions close the dialog the same way; nothing in the intent is read.
            dismiss()
        }
    }
}
