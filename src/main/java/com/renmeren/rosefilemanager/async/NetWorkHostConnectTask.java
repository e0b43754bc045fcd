/*
 * Resolves a selected SMB host's name to an IP address in the background, then opens a connection
 * through StorageNetworkDepthListContainer.connectingWithSmbServer and stores the returned path in
 * smbParamPath. The same FileInfo is changed in place and handed to the optional listener on the
 * main thread.
 */
package com.renmeren.rosefilemanager.async;

import com.renmeren.rosefilemanager.common.AsyncTaskParallel;
import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.ui.fragment.StorageNetworkDepthListContainer;

import java.net.UnknownHostException;

import jcifs.UniAddress;

public class NetWorkHostConnectTask extends AsyncTaskParallel<Void, Void, FileInfo> {

    public interface onFinishListener {
        void onFinish(FileInfo selectInfo);
    }

    FileInfo selectInfo;
    onFinishListener listener;
    boolean anonymous;

    public NetWorkHostConnectTask(FileInfo selectInfo, boolean anonymous) {
        this.selectInfo = selectInfo;
        this.anonymous = anonymous;
    }

    public void setListener(onFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected FileInfo doInBackground(Void... voids) {

        try {
            // If resolution fails, the stack trace is printed and ip keeps whatever value it had
            // before.
            UniAddress addr = UniAddress.getByName(selectInfo.name);
            selectInfo.ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Requires non-null id and pw. With both empty, or with anonymous set, the connection uses
        // the true flag. Only a non-anonymous login with credentials passes id and pw with false.
        // Both empty-credential branches send empty strings, so they differ only in source.
        if (selectInfo.id.equals("") && selectInfo.pw.equals("")) {
            selectInfo.smbParamPath = StorageNetworkDepthListContainer.connectingWithSmbServer(new String[]{selectInfo.ip, selectInfo.id, selectInfo.pw, ""}, true);
        } else {
            if (anonymous) {
                selectInfo.smbParamPath = StorageNetworkDepthListContainer.connectingWithSmbServer(new String[]{selectInfo.ip, "", "", ""}, true);
            } else {
                selectInfo.smbParamPath = StorageNetworkDepthListContainer.connectingWithSmbServer(new String[]{selectInfo.ip, selectInfo.id, selectInfo.pw, ""}, false);
            }
        }

        return selectInfo;
    }

    @Override
    protected void onPostExecute(FileInfo result) {
        super.onPostExecute(result);

        // The result is always selectInfo, so the listener fires whenever one has been set.
        if (result != null) {
            if (listener != null) {
                listener.onFinish(result);
            }
        }
    }
}
