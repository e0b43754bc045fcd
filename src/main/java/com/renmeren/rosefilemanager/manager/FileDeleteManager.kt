/*
 * Deletes a list of FileInfo entries on a StorageDeleteAsyncTask kept in a companion field, then
 * broadcasts ACTION_ROSE_FILE_DELETE_COMPLETE through the application context when the task
 * reports that it has finished. getInstance lazily creates one shared manager.
 */
package com.renmeren.rosefilemanager.manager

import android.content.Intent
import com.renmeren.rosefilemanager.async.StorageDeleteAsyncTask
import com.renmeren.rosefilemanager.common.Define
import com.renmeren.rosefilemanager.common.FileInfo
import com.renmeren.rosefilemanager.common.RoseApp

class FileDeleteManager {
    companion object {
        var mStorageDeleteAsyncTask: StorageDeleteAsyncTask? = null
        var mManager: FileDeleteManager? = null

        @JvmStatic
        fun getInstance(): FileDeleteManager {
            if(mManager == null)
                mManager = FileDeleteManager()
            return mManager!!
        }
    }

    fun deleteStart(pFileArr: ArrayList<FileInfo>) {
        mStorageDeleteAsyncTask = StorageDeleteAsyncTask(pFileArr,
            object : StorageDeleteAsyncTask.OnFinishListener {
                override fun onFinish() {
                    // The field is non-null only between deleteStart and this callback.
                    mStorageDeleteAsyncTask = null
                    RoseApp.getContext().sendBroadcast(Intent().setAction(Define.ACTION_ROSE_FILE_DELETE_COMPLETE))
                }
            })
        mStorageDeleteAsyncTask?.execute()
    }
}
