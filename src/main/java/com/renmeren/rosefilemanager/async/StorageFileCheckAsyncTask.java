/*
 * Expands the user's selection into the flat list of files to copy and totals their size before a
 * copy starts. Each entry's path is first rewritten by Utils.changeSmbMountPath. Files count their
 * length, folders are expanded through Utils.Companion.currentFolderSizeCheck, and missing paths
 * are skipped. The list and the running total mSize go to the listener on the main thread.
 */
package com.renmeren.rosefilemanager.async;

import android.os.AsyncTask;

import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.common.Utils;
import com.renmeren.rosefilemanager.data.CopyData;
import com.renmeren.rosefilemanager.data.CopyDataCheck;
import com.renmeren.rosefilemanager.ui.dialog.FileCopyDialog;

import java.io.File;
import java.util.ArrayList;

public class StorageFileCheckAsyncTask extends AsyncTask<Void, Void, ArrayList<File>> {

    public interface onFinishListener {
        void onFinish(ArrayList<File> chunkArr, Long size);
    }

    private ArrayList<FileInfo> mFromData;
    private File mToData;
    private ArrayList<CopyData> mArr;
    private FileCopyDialog.COPY_TYPE mCopyType;
    private long mSize = 0;

    private onFinishListener mListener;

    public StorageFileCheckAsyncTask(ArrayList<FileInfo> fromData, File toData, FileCopyDialog.COPY_TYPE copyType, onFinishListener listener) {
        this.mFromData = fromData;
        this.mToData = toData;
        this.mListener = listener;
        this.mCopyType = copyType;
    }

    public void setListener(onFinishListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mArr = new ArrayList<>();
        // Resets the total on the main thread before doInBackground adds to it.
        mSize = 0;
    }

    @Override
    protected ArrayList<File> doInBackground(Void... voids) {
        ArrayList<File> arrFile = new ArrayList<>();
        for (FileInfo info : mFromData) {
            // Rewrites the caller's FileInfo in place, so the selection objects keep the changed
            // path afterwards.
            info.path = Utils.changeSmbMountPath(info);
            File selectFile = new File(info.path);
            if (selectFile.exists()) {
                if (selectFile.isDirectory()) {
                    CopyDataCheck folderCheck = Utils.Companion.currentFolderSizeCheck(selectFile);

                    // An empty folder contributes itself and one unit to the total, so it is still
                    // recreated by the copy. A 10-byte file plus an empty folder gives a list of
                    // two and a size of 11.
                    if (folderCheck.getArr().isEmpty() && (folderCheck.getSize() == 0)) {
                        mSize = mSize + 1;
                        arrFile.add(selectFile);
                    } else {
                        // A non-empty folder contributes the files and byte total found by the
                        // recursive check, not the folder itself.
                        mSize = mSize + folderCheck.getSize();
                        arrFile.addAll(folderCheck.getArr());
                    }

                } else {
                    mSize = mSize + selectFile.length();
                    arrFile.add(selectFile);
                }
            }
        }

        return arrFile;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ArrayList<File> result) {
        super.onPostExecute(result);

        if (mListener != null) {
            // A null listener means the results are dropped.
            mListener.onFinish(result, mSize);
        }
    }
}
