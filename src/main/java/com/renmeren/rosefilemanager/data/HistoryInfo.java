/*
 * Holds one navigation history entry: a path, an integer offset, an include-file flag and a
 * selected FileInfo. Both constructors build a new FileInfo from the one given rather than keeping
 * the caller's reference.
 */
package com.renmeren.rosefilemanager.data;

import com.renmeren.rosefilemanager.common.FileInfo;

public class HistoryInfo {
    public String fileName = "";
    public FileInfo selectFileInfo;
    public int offset =0;
    public boolean includeFile;

    public HistoryInfo(HistoryInfo history)
    {
        fileName = history.fileName;
        offset = history.offset;
        includeFile = history.includeFile;
        selectFileInfo = new FileInfo(history.selectFileInfo);
    }

    public HistoryInfo(String path, int offset,boolean includeFile,FileInfo fileInfo)
    {
        this.fileName = path;
        this.offset = offset;
        this.includeFile = includeFile;
        this.selectFileInfo = new FileInfo(fileInfo);

    }

}
