/*
 * Lists an on-device directory one level at a time. A click on a folder starts a background read
 * of its entries. When the read returns, the sorted list is pushed onto the base class's depth
 * stack together with a history entry, and it is shown in the adapter. Only one read runs at a
 * time, tracked by mDepthFileTask, which the finished task clears. The other overrides read the
 * current depth's list to count folders, pick media files or rebuild a level for refresh.
 */
package com.renmeren.rosefilemanager.ui.fragment;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.data.HistoryInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * [동작 개요]
 * 1. StorageListDepthBaseContainer의 interface 및 추상 클래스를 이용하여 구현한다.
 * 2. 내부 storage의 경우 depth를 이동하면서 파일 정보를 받아 adapter에 적용 및 depth 저장.
 */
public class StorageInternalDepthListContainer extends StorageListDepthBaseContainer {

    String TAG = "StorageInternalDepthListContainer";
    /**
     * Cleared at the end of onPostExecute whether or not the read succeeded, so a failed read does
     * not block later clicks.
     */
    InterNalAsyncTask mDepthFileTask = null;

    public StorageInternalDepthListContainer(Context context, RecyclerView recyclerView, ProgressBar pbLoading){
        super(context, recyclerView, TYPE.INTERNAL, pbLoading);
    }

    @Override
    void getFileDepth(int position, FileInfo selectFileInfo) {
        // A click that arrives while a read is pending is dropped, not queued, so two reads cannot
        // push their levels in the wrong order.
        if(mDepthFileTask == null) {
            mDepthFileTask = new InterNalAsyncTask(selectFileInfo);
            mDepthFileTask.setPosition(position);
            mDepthFileTask.executeInParallel();
        }
    }

    @Override
    FileInfo getSingleFileInfo(FileInfo fileInfo) {
        // The name is the text after the last slash: "/sdcard/Music/a.mp3" gives "a.mp3". A path
        // with no slash gives -1 + 1 = 0, so the whole path becomes the name.
        int slashIndex = fileInfo.path.lastIndexOf("/");
        FileInfo info = new FileInfo();
        info.isFile = true;
        info.path = fileInfo.path;
        info.name = fileInfo.path.substring(slashIndex+1, fileInfo.path.length());

        return info;
    }

    @Override
    public ArrayList<FileInfo> getAllFileInfo(int inx) {

        ArrayList<FileInfo> mediaMusicFileInfo = new ArrayList<>();
        ArrayList<FileInfo> currentDepthFileInfo = getCurrentDepthFileInfo();

        // Scans from inx to the end of the current depth and keeps files whose extension is in the
        // current media type's list. The extension is the text after the last dot; with no dot,
        // lastIndexOf gives -1 and the whole path is compared instead.
        for (int i = inx; i < currentDepthFileInfo.size(); i++) {
            FileInfo info = currentDepthFileInfo.get(i);
            if(info.path != null && info.isFile && isMedia(info.path.substring(info.path.lastIndexOf(".") + 1), getExtListMedia()))
                mediaMusicFileInfo.add(info);
        }

        return mediaMusicFileInfo;
    }

    @Override
    public int getFolderIndexCnt(int inx) {

        // addDirContent places every folder before every file. So for [dirA, dirB, a.mp3, b.mp3]
        // and inx 3 this counts 2, the folders ahead of the selected row.
        int dircnt = 0;
        ArrayList<FileInfo> currentDepthFileInfo = getCurrentDepthFileInfo();

        //inx = 선택된 아이템의 포지션
        for (int i=0; i < inx; i++) {
            FileInfo info = currentDepthFileInfo.get(i);
            if(info.path != null && info.isDir)
                dircnt++;
        }
        return dircnt;
    }

    @Override
    public void getContainerClick(FileInfo selectFileInfo) {
    }

    @Override
    void onAdapterIconClick(FileInfo selectFileInfo, int position) {
    }

    @Override
    void onRefresh() {
        // Reloads the deepest directory. Its history entry and list are dropped, then read again,
        // which pushes them back. While a read is pending, that read shows the fresh list instead.
        int size = mHistoryFileInfo.size();
        if(size == 0 || mDepthFileTask != null) return;

        // The entry is read before onBackDepth(size) drops it. size is now the last index, so the
        // stacks are cut to the levels above, and the same folder is then read again with position
        // 0.
        HistoryInfo historyInfo = new HistoryInfo(mHistoryFileInfo.get(--size));
        onBackDepth(size);
        getFileDepth(0, historyInfo.selectFileInfo);
    }

    /**
     * 선택된 디렉터리의 하위 목록을 background에서 읽어오는 async task.
     */

    private class InterNalAsyncTask extends StorageBaseAsyncTask {
        private File file;
        private int mPosition;
        private FileInfo mSelectFileInfo;
        /**
         * Becomes true once a regular file is listed; passed into the history entry and to
         * onSearchFinish.
         */
        private boolean includeFile;

        private InterNalAsyncTask(FileInfo fileInfo) {
            // The base onPreExecute shows this message in the loading dialog.
            super(mContext.getString(R.string.file_list_dir_msg));

            file = new File(fileInfo.path);
            mSelectFileInfo = new FileInfo(fileInfo);
        }

        public void setPosition(int position) {
            this.mPosition = position;
        }

        @Override
       protected ArrayList<FileInfo> doInBackground(Void... params) {
            // A missing folder returns null, and onPostExecute then leaves the stacks and the
            // shown list as they were.
            if(file != null && file.exists()) {
                return addDirContent(file);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> result) {
            // The base call hides the loading dialog, for success and failure alike.
            super.onPostExecute(result);

            if(result != null) {
                // History and list are pushed together, so index i of mHistoryFileInfo and of
                // mFileInfo name the same depth. onBackDepth relies on this when it cuts both to
                // one length.
                HistoryInfo historyInfo = new HistoryInfo(file.getName(), mPosition, includeFile ,mSelectFileInfo);
                addHistoryData(historyInfo);
                mAdapter.setData(result);

                mFileInfo.add(result);
                mAdapter.notifyDataSetChanged();

                setListPosition(0);
                if(onSearchFinishListener != null)
                    onSearchFinishListener.onSearchFinish(includeFile);
            }

            mDepthFileTask = null;
        }

        /**
         * file list get.
         * 어댑터에 보내질 파일 정보 get
         * @param file 현재 파일.
         * @return 하위파일 list
         */
        private ArrayList<FileInfo> addDirContent(File file) {

            if (null == file)
                return null;

            ArrayList<FileInfo> addItemArr = new ArrayList<FileInfo>();
            getExtListMedia();
            ArrayList<FileInfo> alDir = new ArrayList<FileInfo>();
            ArrayList<FileInfo> alFile = new ArrayList<FileInfo>();

            // An unreadable folder, or one whose listing fails, yields an empty list, not null, so
            // it is still pushed as a level with no rows.
            if (file.exists() && file.canRead()) {
                String[] filelist = file.list();
                if (filelist == null) {
                    return addItemArr;
                }

                for (int i = 0; i < filelist.length; i++) {
                    // Names that start with a dot are skipped.
                    if (filelist[i].charAt(0) == '.')
                        continue;

                    File f = new File(file.toString() + "/" + filelist[i]);

                    FileInfo item = new FileInfo();
                    item.name = filelist[i];
                    item.path = f.toString();
                    item.isDir = f.isDirectory();
                    item.isFile = f.isFile();

                    // These folder names are skipped in any letter case, so "android" is skipped
                    // too.
                    if (filelist[i].equalsIgnoreCase("$RECYCLE.BIN")
                            || filelist[i].equalsIgnoreCase("Android")
                            || filelist[i].equalsIgnoreCase("LOST.DIR")
                            || filelist[i].equalsIgnoreCase("System Volume Information")) {
                        continue;
                    }

                    if(f.isFile()) {
                        includeFile = true;
                        alFile.add(item);
                    } else if(f.isDirectory()) {
                        alDir.add(item);
                    }
                }
            }
            // Folders and files are sorted separately, and folders are added first;
            // getFolderIndexCnt counts on that order.
            Collections.sort(alDir, alph_asc);
            Collections.sort(alFile, alph_asc);

            addItemArr.addAll(alDir);
            addItemArr.addAll(alFile);

            return addItemArr;
        }
    }
}
