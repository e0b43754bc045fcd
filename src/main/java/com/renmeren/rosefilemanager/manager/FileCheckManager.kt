/*
 * Runs a pre-copy check over the selected sources and, when the check allows it, hands the result
 * to FileCopyManager. check stores the request in companion fields, sets a system property,
 * broadcasts a start action and launches StorageFileCheckAsyncTask. That task's finish callback
 * clears the running state and broadcasts completion. It then copies only when the reported size
 * is positive and fits the destination's free space. checkCancel and checkStorage stop a running
 * check, and all state is shared through the companion object.
 */
package com.renmeren.rosefilemanager.manager

import android.content.Context
import android.content.Intent
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.async.StorageFileCheckAsyncTask
import com.renmeren.rosefilemanager.common.Define
import com.renmeren.rosefilemanager.common.FileInfo
import com.renmeren.rosefilemanager.common.RoseApp
import com.renmeren.rosefilemanager.common.Utils
import com.renmeren.rosefilemanager.ui.dialog.FileCopyDialog
import java.io.File

/**
 * file check manager
 */
class FileCheckManager {
    /**
     * Every field lives in the companion, so checkStart, the finish callback and
     * FileCopyManager.checkStorage all read the same values whatever instance is used.
     */
    companion object {
        var mManager: FileCheckManager? = null
        var mStorageCheckAsyncTask: StorageFileCheckAsyncTask? = null
        var mIsCheck = false
        var mContext: Context? = null
        var mFromArr: ArrayList<FileInfo> = ArrayList()
        var mToFile: File? = null
        var mCopyType: FileCopyDialog.COPY_TYPE = FileCopyDialog.COPY_TYPE.SKIP

        @JvmStatic
        fun getInstance(): FileCheckManager {
            // Created on the first call; later calls return the same object.
            if (mManager == null) mManager = FileCheckManager()
            return mManager!!
        }
    }

    /**
     * set command copy
     */
    fun setCommandCopy(isCopy: Boolean) {
        // Sent as a shell-style setprop command, true while a check runs and false again on finish
        // or cancel.
        Utils.sendCommand(RoseApp.getContext(), "setprop rose.filemanger.copy_info $isCopy")
    }

    /**
     * Does nothing when no check task is running; otherwise it stops the task, resets the flag and
     * property, and broadcasts the cancel action.
     */
    fun checkCancel() {
        mStorageCheckAsyncTask?.let {
            it.cancel(true)
            mIsCheck = false
            setCommandCopy(false)
            mStorageCheckAsyncTask = null
            val cancelIntent = Intent(Define.ACTION_ROSE_FILE_CHECK_CANCEL)
            RoseApp.getContext().sendBroadcast(cancelIntent)
        }
    }

    /**
     * check
     */
    fun check(pContext: Context, pArr: ArrayList<FileInfo>, pToFile: File, pCopyType: FileCopyDialog.COPY_TYPE) {
        // The request is stored before checkStart because checkStart and its callback read it from
        // these fields rather than from parameters.
        mContext = pContext
        mFromArr = pArr
        mToFile = pToFile
        mCopyType = pCopyType
        mIsCheck = true
        setCommandCopy(true)
        val startIntent = Intent(Define.ACTION_ROSE_FILE_CHECK_START)
        RoseApp.getContext().sendBroadcast(startIntent)
        checkStart()
    }

    private fun checkStart() {
        mToFile?.let { toFile ->
            mStorageCheckAsyncTask = StorageFileCheckAsyncTask(mFromArr, toFile, mCopyType, object : StorageFileCheckAsyncTask.onFinishListener {
                override fun onFinish(pCheckArr: ArrayList<File>, size: Long) {
                    // The state is cleared first, so a check counts as finished even when no copy
                    // follows.
                    mIsCheck = false
                    setCommandCopy(false)
                    mStorageCheckAsyncTask = null
                    val completeIntent = Intent(Define.ACTION_ROSE_FILE_CHECK_COMPLETE)
                    RoseApp.getContext().sendBroadcast(completeIntent)
                    // 0보다 크면 복사가 가능하다.
                    if (size > 0) {
                        // 복사하려는 위치에 복사할 파일에 사이즈 보다 남은 용량이 크면 복사 가능
                        if (toFile.freeSpace > size) {
                            // The paths must be recorded before copy starts, so
                            // FileCopyManager.checkStorage knows which storage paths to watch.
                            FileCopyManager.getInstance().setCopyPath(toFile, mFromArr)
                            FileCopyManager.getInstance().copy(toFile, pCheckArr, getStartCopyPath())
                        } else {
                            Utils.showToast(mContext, R.string.copy_file_size_over)
                        }
                    } else {
                        Utils.showToast(mContext, R.string.copy_file_size_error)
                    }
                }
            }).execute() as StorageFileCheckAsyncTask
        } ?: run {
            // 선택 안했을때
            Utils.showToast(mContext, R.string.copy_save_location_not_selected_error)
        }
    }
    
    /**
     * Returns the parent directory of the first selected path only, because the loop returns on
     * its first pass. For example, "/storage/usb1/music/a.mp3" gives "/storage/usb1/music". An
     * empty list gives "".
     */
    internal fun getStartCopyPath(): String {
        if (mFromArr.size > 0) {
            for (fileInfo in mFromArr) {
                // 하나만 처리한다.
                val data = fileInfo.path
                val index = data.lastIndexOf("/")
                return data.substring(0, index)
            }
        }
        return ""
    }

    /**
     * Cancels the check when any selected source path contains storagePath. After the first cancel, later
     * matches do nothing.
     */
    fun checkStorage(context: Context, storagePath: String) {
        for (fileInfo in FileCheckManager.mFromArr) {
            val path = fileInfo.path
            if (path.contains(storagePath)) {
                checkCancel()
            }
        }
    }
}
