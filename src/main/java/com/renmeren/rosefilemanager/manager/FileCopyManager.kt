/*
 * Copies a checked list of files one at a time and reports progress to a single listener. copy
 * stores the destination, list and start path, sets a system property, broadcasts a start action,
 * starts a polling handler and calls copyStart. copyStart copies or skips the file at mProgress,
 * and each finished task calls curUpdate, which advances the index and calls copyStart again until
 * the list is exhausted. When it is, the state is cleared, the listener is told, polling stops and
 * completion is broadcast. The handler reports the current target and source sizes every 500 ms,
 * while copyCancel and checkStorage can stop the loop midway.
 */
package com.renmeren.rosefilemanager.manager

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.async.StorageCopyAsyncTask
import com.renmeren.rosefilemanager.common.Define
import com.renmeren.rosefilemanager.common.FileInfo
import com.renmeren.rosefilemanager.common.RoseApp
import com.renmeren.rosefilemanager.common.Utils
import com.renmeren.rosefilemanager.data.CopyData
import com.renmeren.rosefilemanager.ui.dialog.FileCopyDialog
import java.io.File

/**
 * file copy manager
 */
class FileCopyManager {
    companion object {
        /**
         * Identifies the self-repeating size poll posted to mHandler.
         */
        const val MSG_CURRENT_FILE_CHECK = 1
        var mManager: FileCopyManager? = null
        var mStorageCopyAsyncTask: StorageCopyAsyncTask? = null
        var mIsCopy = false
        var mToData: File? = null
        var mArr: ArrayList<File> = ArrayList()
        /**
         * Index into mArr of the file being copied; it equals mArr.size once every file is
         * handled.
         */
        var mProgress = 0
        var mListener: onFinishListener? = null
        var mStartCopyPath: String = ""
        /**
         * Storage paths recorded by setCopyPath and matched by checkStorage.
         */
        var mCopyPathArr: ArrayList<String>? = ArrayList()

        @JvmStatic
        fun getInstance(): FileCopyManager {
            if (mManager == null) mManager = FileCopyManager()
            return mManager!!
        }
    }

    /**
     * Does nothing without a running task; otherwise the listener receives null data with 0 of 0,
     * then onFinish.
     */
    fun copyCancel() {
        mStorageCopyAsyncTask?.let {
            it.cancel(true)
            mIsCopy = false
            setCommandCopy(false)
            mStorageCopyAsyncTask = null
            mListener?.let { listener ->
                 listener.onCopyComplete(null, 0, 0)
                 listener.onFinish()
            }
            mHandler.removeMessages(MSG_CURRENT_FILE_CHECK)
            val cancelIntent = Intent(Define.ACTION_ROSE_FILE_COPY_CANCEL)
            RoseApp.getContext().sendBroadcast(cancelIntent)
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this manager. It
     * re-posts itself until a complete or cancel removes the message.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_CURRENT_FILE_CHECK) {
                // The guard skips the report once mProgress has reached the end of the list.
                if (mArr.size > mProgress) {
                    val data = getCopyData(mArr[mProgress])
                    // A target that does not exist yet reports 0, so early polls show 0 against
                    // the source length.
                    val curSize = if (data?.to != null && data.to?.exists()!!) data.to!!.length() else 0L
                    val copySize = if (data?.from != null && data.from?.exists()!!) data.from!!.length() else 0L
                    mListener?.currentUpdate(curSize, copySize)
                }
                // Pending polls are removed before re-posting, so only one stays queued.
                removeMessages(MSG_CURRENT_FILE_CHECK)
                sendEmptyMessageDelayed(MSG_CURRENT_FILE_CHECK, 500L)
            }
        }
    }

    /**
     * set command copy
     */
    fun setCommandCopy(isCopy: Boolean) {
        Utils.sendCommand(RoseApp.getContext(), "setprop rose.filemanger.copy_info $isCopy")
    }

    /**
     * get copy data
     */
    private fun getCopyData(pFromData: File): CopyData? {
        // The start path prefix is swapped for the destination. With mToData "/storage/usb1/bk",
        // mStartCopyPath "/storage/emulated/0/Music" and source
        // "/storage/emulated/0/Music/a/b.mp3", the target is "/storage/usb1/bk/a/b.mp3".
        val toFile = File(mToData?.path+ pFromData.path.substring(mStartCopyPath.length))
        val copyData = CopyData()
        copyData.from = pFromData
        copyData.to = toFile
        return copyData
    }

    /**
     * copy
     */
    fun copy(toData: File, pArr: ArrayList<File>, pStartCopyPath: String) {
        mToData = toData
        mArr = pArr
        mStartCopyPath = pStartCopyPath
        // The index is reset so a new copy starts at the first file.
        mProgress = 0
        mIsCopy = true
        setCommandCopy(true)
        // The first size poll fires after 1 s, and later ones follow every 500 ms.
        mHandler.sendEmptyMessageDelayed(MSG_CURRENT_FILE_CHECK, 1000L)
        val startIntent = Intent(Define.ACTION_ROSE_FILE_COPY_START)
        RoseApp.getContext().sendBroadcast(startIntent)
        copyStart()
    }

    private fun copyStart() {
        mToData?.let {
            if (mArr.size > mProgress) {
                // get copy data
                val data = getCopyData(mArr[mProgress])

                // existing targets and .inf files are copied only when overwriting onto a different path
                val isCheck = data!!.from!!.name.contains(".inf") || data.to!!.exists()
                // && binds tighter than ||. A file is copied when isCheck is false, or in
                // OVER_WRITE mode when source and target paths differ. An existing target in SKIP
                // mode goes to curUpdate.
                if (!isCheck || FileCheckManager.mCopyType == FileCopyDialog.COPY_TYPE.OVER_WRITE && !(data.to?.path == data.from?.path)) {
                    // Reports the file about to be copied, with its index and the total, before
                    // its task starts.
                    mListener?.onCopyComplete(data, mProgress, mArr.size)
                    mStorageCopyAsyncTask = StorageCopyAsyncTask(data, object : StorageCopyAsyncTask.onFinishListener {
                        override fun onFinish() {
                            curUpdate()
                        }

                        // A file that could not be copied stops the copy, and the user is told.
                        override fun onError() {
                            Utils.showLongToast(RoseApp.getContext(), R.string.file_copy_fail)
                            copyCancel()
                        }

                        override fun onCount(progress: Int) {
                        }
                    }).execute() as StorageCopyAsyncTask
                } else {
                    // A skipped file advances at once, with no task and no listener call for it.
                    curUpdate()
                }
            } else {
                // The list is exhausted, so the listener gets null data with progress equal to
                // total.
                mIsCopy = false
                setCommandCopy(false)
                mStorageCopyAsyncTask = null
                mListener?.let { listener ->
                    listener.onCopyComplete(null, mProgress, mArr.size)
                    listener.onFinish()
                }
                mHandler.removeMessages(MSG_CURRENT_FILE_CHECK)
                val completeIntent = Intent(Define.ACTION_ROSE_FILE_COPY_COMPLETE)
                RoseApp.getContext().sendBroadcast(completeIntent)
            }
        }
    }

    private fun curUpdate() {
        // After a cancel mIsCopy is false, so a task that finishes late does not restart the loop.
        if (mIsCopy) {
            ++mProgress
            copyStart()
        }
    }

    /**
     * Reports the current file, or null data when done, without changing any state.
     */
    fun currentCheck() {
        if (mArr.size > mProgress) {
            mListener?.let { listener ->
                listener.onCopyComplete(getCopyData(mArr[mProgress]), mProgress, mArr.size)
            }
        } else {
            mListener?.let { listener ->
                listener.onCopyComplete(null, mProgress, mArr.size)
            }
        }
    }

    /**
     * While a copy runs, warns and cancels once when storagePath matches the destination or any source
     * path recorded by setCopyPath.
     */
    fun checkStorage(context: Context, storagePath: String) {
        mCopyPathArr?.let { copyPathArr ->
            for (copyPath in copyPathArr) {
                // The mIsCopy check means nothing happens when no copy runs.
                if (mIsCopy && copyPath.contains(storagePath)) {
                    Utils.showLongToast(context, context.getString(R.string.file_copy_usb_remove))
                    copyCancel()
                }
            }
        }
    }

    /**
     * currentUpdate comes from the 500 ms poll. onCopyComplete comes per copied file and, with
     * null data, at the end or on cancel. onFinish follows the final or cancel report.
     */
    interface onFinishListener {
        fun currentUpdate(curSize: Long, copySize: Long)
        fun onCopyComplete(data: CopyData?, progress: Int, total: Int)
        fun onFinish()
    }

    /**
     * set listener
     */
    fun setListener(pListener: onFinishListener?) {
        // Passing null detaches the listener, and the callbacks are then skipped.
        mListener = pListener
    }

    /**
     * Clears the previous list, then records the destination and each source whose path contains
     * "/storage/". Paths without that segment are not watched by checkStorage.
     */
    fun setCopyPath(toData: File, fromDataArr: ArrayList<FileInfo>) {
        mCopyPathArr?.clear()
        val toPath = toData.path
        if (toPath.contains("/storage/")) {
            mCopyPathArr?.add(toPath)
        }

        for(fileInfo in fromDataArr) {
            val path = fileInfo.path
            if (path.contains("/storage/")) {
                mCopyPathArr?.add(path)
            }
        }
    }
}
