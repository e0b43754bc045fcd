/*
 * Checks a directly typed SMB path by asking the bound SMB service to list it with the entry's
 * credentials. On a successful parse it records the entry in RoseWareProvider if it isn't stored
 * yet. A progress bar is shown from onPreExecute until onPostExecute. The listener only learns
 * success or failure, derived from whether doInBackground returned a list. Service errors are
 * turned into a toast through mEventHandler.
 */
package com.renmeren.rosefilemanager.async;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.AsyncTaskParallel;
import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.common.Utils;
import com.renmeren.rosefilemanager.data.SmbFileInfoResult;
import com.renmeren.rosefilemanager.provider.RoseWareProvider;
import com.renmeren.rosefilemanager.ui.activity.StorageCopyManagerActivity;
import com.renmeren.rosefilemanager.ui.fragment.StorageNetworkDepthListContainer;
import com.renmeren.smbservice.IRoseSmbService;

import java.util.ArrayList;

public class NetworkDirectInputConnectTask extends AsyncTaskParallel<Void, Void, ArrayList<FileInfo>> {

    String TAG = NetworkDirectInputConnectTask.class.getSimpleName();

    public interface onFinishListener {
        void onFinish(boolean result);
    }

    private Context mContext;
    private FileInfo mFileInfo;
    private String mPath;
    private ProgressBar mPbloading;

    onFinishListener listener;

    public NetworkDirectInputConnectTask(Context context, FileInfo fileInfo, String path, ProgressBar pbloading) {
        this.mContext = context;
        this.mFileInfo = fileInfo;
        this.mPath = path;
        this.mPbloading = pbloading;
    }

    public void setListener(onFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mPbloading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(ArrayList<FileInfo> arrResult) {
        super.onPostExecute(arrResult);

        mPbloading.setVisibility(View.GONE);

        if (listener != null) {
            // Success means doInBackground returned a non-null list. That happens only when the
            // service exists, gave a non-empty response, and parsing did not throw.
            listener.onFinish(arrResult != null);
        }
    }

    @Override
    protected ArrayList<FileInfo> doInBackground(Void... voids) {
        // Stays null when the service isn't bound, the response is empty, or an exception occurs.
        // Each of these cases reports failure.
        ArrayList<FileInfo> arrFileInfo = null;

        IRoseSmbService roseSmbService = StorageCopyManagerActivity.Companion.getRoseSmbService();
        if (roseSmbService != null) {
            try {
                String fileResponse = roseSmbService.getSmbDirSearch(mPath, mFileInfo.id, mFileInfo.pw);
                if (fileResponse != null && fileResponse.length() > 0) {
                    // Parsing and the provider calls below all sit inside the try block, so any
                    // failure in them is also reported as an SMB error.
                    SmbFileInfoResult smbResultInfo = Utils.Companion.readSmbDataTextFile(fileResponse, null, SmbFileInfoResult.class);
                    if (smbResultInfo.fileInfoArr.size() >= 0) {
                        // The existence check keeps repeated successful connections from inserting
                        // duplicate rows.
                        if (!RoseWareProvider.existNetworkDirectGroupInfo(mContext, mFileInfo)) {
                            RoseWareProvider.addInsertNetworkDirect(mContext, mFileInfo);
                        }
                        // The list stays empty and serves only as the success marker that
                        // onPostExecute tests.
                        arrFileInfo = new ArrayList<>();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The background thread can't show a toast itself, so it posts the error to
                // mEventHandler.
                mEventHandler.sendEmptyMessage(StorageNetworkDepthListContainer.MESSAGE_SMB_ERROR);
            }
        }

        return arrFileInfo;
    }


    /**
     * Created when the task is constructed, using that thread's looper. The task must therefore be
     * built on a looper thread, normally the main thread, where handleMessage then runs.
     */
    Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the SMB error is sent from this class.
            switch (msg.what) {
                case StorageNetworkDepthListContainer.MESSAGE_SMB_ERROR:
                    Utils.showToast(mContext, R.string.network_smb_error);
                    break;

                case StorageNetworkDepthListContainer.MESSAGE_LOGIN_ERROR:
                    Utils.showToast(mContext, R.string.network_login_info_error);
                    break;

            }
        }
    };
}
