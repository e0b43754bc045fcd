/*
 * Copies one file, or creates one directory path, from a CopyData source to its target on a
 * background thread. It creates any missing parent folders first, then transfers file contents
 * through FileChannel in chunks. Exceptions are recorded in mFailed, and onPostExecute reports
 * either onError or onFinish to the listener on the main thread.
 */
package com.renmeren.rosefilemanager.async;

import android.os.AsyncTask;

import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.data.CopyData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class StorageCopyAsyncTask extends AsyncTask<Void, Void, FileInfo> {

    public interface onFinishListener {
        void onFinish();

        void onError();

        void onCount(int count);
    }

    File mSourceLocation;
    File mTargetLocation;
    onFinishListener mListener;
    boolean mFailed;

    public StorageCopyAsyncTask(CopyData data, onFinishListener listener) {
        this.mSourceLocation = data.getFrom();
        this.mTargetLocation = data.getTo();
        this.mListener = listener;
    }

    public void setListener(onFinishListener listener) {
        this.mListener = listener;
    }

    @Override
    protected FileInfo doInBackground(Void... voids) {
        try {
            copyFile(mSourceLocation, mTargetLocation);
        } catch (IOException e) {
            e.printStackTrace();
            // Read later in onPostExecute to choose between onError and onFinish.
            mFailed = true;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(FileInfo result) {
        super.onPostExecute(result);

        // A failed copy is reported as an error, not as finished; mListener must be non-null.
        if (mFailed) mListener.onError();
        else mListener.onFinish();
    }

    public void copyFile(File source, File target) throws IOException {
        String path = "";
        FileInputStream in = null;
        FileOutputStream out = null;

        // For a directory source, nothing is copied. Only the target directory and its missing
        // ancestors are created, so the contents must be copied as separate tasks.
        if (source.isDirectory()) {
            // Builds the path one segment at a time. For "/storage/usb/a" the segments are "",
            // "storage", "usb" and "a", giving "/storage/", "/storage/usb/" and "/storage/usb/a/".
            // The leading empty segment only contributes "/" and creates nothing.
            String[] arrDivider = target.getPath().split("/");

            if ((arrDivider != null) && (arrDivider.length != 0)) {
                for (String segment : arrDivider) {
                    path += segment + "/";
                    if (!segment.isEmpty()) {
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdir();
                        }
                    }
                }
            }
        } else {
            // For a file, the same walk runs over the parent path, so the folder holding the
            // target exists before it is opened.
            String[] arrDivider = target.getParent().split("/");
            if ((arrDivider != null) && (arrDivider.length != 0)) {
                for (String segment : arrDivider) {
                    path += segment + "/";
                    if (!segment.isEmpty()) {
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdir();
                        }
                    }
                }
            }

            try {
                in = new FileInputStream(source);
                // Opening the output creates or truncates the target. An empty source therefore
                // ends as an empty file, because the loop below never runs.
                out = new FileOutputStream(target);

                FileChannel inChannel = in.getChannel();
                FileChannel outChannel = out.getChannel();

                long size = 0;
                // 256 × 1024 × 1024 = 268,435,456 bytes per transfer. For a 600 MiB file, size is
                // 256 MiB and positions are 0, 256 and 512 MiB. The last call requests 256 MiB but
                // only 88 MiB remain.
                long chunkSize = 256 * 1024 * 1024;
                long inChannelSize = inChannel.size();
                size = Math.min(chunkSize, inChannelSize);
                for (long position = 0; position < inChannelSize; position += size) {
                    long transferred = outChannel.transferFrom(inChannel, position, size);
                    // A zero-byte transfer stops the loop early instead of looping on a stalled
                    // channel.
                    if (0 == transferred) {
                        break;
                    }
                }
            } catch (Exception ex) {
                // A partial target is deleted on any failure, and the error goes on to the caller.
                if (target.exists()) {
                    target.delete();
                }
                throw ex;
            } finally {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
