/*
 * Deletes each listed file or folder on a background thread, then calls the optional listener's
 * onFinish on the UI thread once every item has been processed.
 */
package com.renmeren.rosefilemanager.async

import android.os.AsyncTask
import com.renmeren.rosefilemanager.common.FileInfo
import java.io.File

// async task for delete storage
class StorageDeleteAsyncTask (var mFileArr: ArrayList<FileInfo>, var mListener: OnFinishListener?): AsyncTask<Void, Void, Void>() {

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Void? {
        for(item:FileInfo in mFileArr){
            // Items with a null path are skipped.
            val file = item.path?.let { File(it) }
            if(file != null && file.exists()){
                // Folders are removed with their contents; the returned Boolean is not checked.
                file.deleteRecursively()
            }
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        mListener?.onFinish()
    }

    interface OnFinishListener{
        fun onFinish()
    }


}
