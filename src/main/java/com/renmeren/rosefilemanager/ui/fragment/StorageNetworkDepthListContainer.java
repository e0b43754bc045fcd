/*
 * Browses SMB network storage as a stack of list levels in mFileInfo, with one history entry for
 * each level. At the root, a scan of candidate hosts builds a list of servers. Clicking a server
 * loads its saved credentials or asks for them, then resolves the host. Clicking a share or folder
 * lists that smb URL. A listing passes through two tasks: NetworkConnectAsyncTask fetches the
 * directory text from the SMB service and may save the credentials, then NetworkGetListAsyncTask
 * sorts and filters the entries and pushes them as the next level. mRootFileInfo holds the server
 * being browsed, and direct share paths can also be entered, saved and mounted as CIFS through
 * shell commands.
 */
package com.renmeren.rosefilemanager.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.async.NetWorkHostConnectTask;
import com.renmeren.rosefilemanager.async.NetworkDirectInputConnectTask;
import com.renmeren.rosefilemanager.common.AsyncTaskParallel;
import com.renmeren.rosefilemanager.common.Define;
import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.common.Utils;
import com.renmeren.rosefilemanager.data.HistoryInfo;
import com.renmeren.rosefilemanager.data.NetworkCommonData;
import com.renmeren.rosefilemanager.data.NetworkStats;
import com.renmeren.rosefilemanager.data.SmbFileInfoResult;
import com.renmeren.rosefilemanager.network.API;
import com.renmeren.rosefilemanager.network.ServiceGenerator;
import com.renmeren.rosefilemanager.provider.RoseWareProvider;
import com.renmeren.rosefilemanager.ui.activity.StorageCopyManagerActivity;
import com.renmeren.rosefilemanager.ui.adapter.StorageCopyDepthItemAdapter;
import com.renmeren.rosefilemanager.ui.dialog.EditInputDialog;
import com.renmeren.rosefilemanager.ui.dialog.RadioboxSelectDialog;
import com.renmeren.rosefilemanager.ui.dialog.StorageInputShareDialog;
import com.renmeren.smbservice.IRoseSmbService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The inherited mFileInfo holds one list per depth, so a size of 0 means no level is loaded yet
 * and the next click starts at the root; the depth and click callbacks below test this size to
 * choose a branch.
 */
public class StorageNetworkDepthListContainer extends StorageListDepthBaseContainer {
    private String TAG = StorageNetworkDepthListContainer.class.getSimpleName();
    /**
     * The server or direct share being browsed. setDirectPathReady and getHostSearch set it; its
     * ip, id and pw fill listed entries and mounts, and each connect task gets a copy of it as the
     * entry whose credentials are saved.
     */
    private FileInfo mRootFileInfo;
    /**
     * A copy of the root; share clicks overwrite only its name with the share that was clicked.
     */
    private FileInfo mCurrentFileInfo;
    /**
     * The newest listing task; the listing loop checks whether this task was cancelled.
     */
    private NetworkGetListAsyncTask mNetGetListTask;
    private NetworkConnectAsyncTask mNetConnectTask;
    /**
     * Non-null while a root scan runs, so getNetSearch starts only one scan; onPostExecute clears
     * it.
     */
    private NetWorkListSearch mNetSearchTask;
    /**
     * Codes that background tasks send to mEventHandler, so the toast is shown on the handler's
     * thread.
     */
    public final static int MESSAGE_SMB_ERROR = 1;
    public final static int MESSAGE_LOGIN_ERROR = 2;
    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * container; NetworkConnectAsyncTask posts errors and row updates to it from its background
     * thread.
     */
    Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MESSAGE_SMB_ERROR:
                    Utils.showToast(mContext, R.string.network_smb_error);
                    break;

                case MESSAGE_LOGIN_ERROR:
                    Utils.showToast(mContext, R.string.network_login_info_error);
                    break;
            }
        }
    };

    /**
     * Registers the listener behind the adapter's row for adding a network path.
     */
    public StorageNetworkDepthListContainer(Context context, RecyclerView recyclerView, ProgressBar pb) {
        super(context, recyclerView, TYPE.NETWORK, pb);
        mAdapter.setNetworkPathAddListener(onStorageNetworkPathAddListener);
    }

    /**
     * Returns null; network levels are filled only by the async tasks below.
     */
    @Override
    public ArrayList<FileInfo> getAllFileInfo(int depth) {
        return null;
    }

    @Override
    FileInfo getSingleFileInfo(FileInfo fileInfo) { return null;}

    /**
     * Chooses what a click does. With no level loaded, the network menu entry starts a host scan.
     * A direct entry whose id and pw are both set or both empty is opened through two copies: one
     * is resolved and listed, and the other is mounted. Otherwise a server opens its saved login
     * or asks for one, and a share or folder is listed one level deeper. An entry with only one of
     * id and pw set, and neither server nor share flag, does nothing.
     */
    @Override
    void getFileDepth(int depth, FileInfo selectFile) {
        if (mFileInfo.size() == 0 && selectFile.name.equals(mContext.getString(R.string.music_menu_item_network))) {
            getNetSearch(selectFile);
        }else {
            if (mFileInfo.size() == 0 && selectFile.id.length() > 0 && selectFile.pw.length() > 0) {
                // setFileInfo is for the mount and readyFileInfo is for the listing;
                // setDirectPathReady changes the copy it gets, so the two must stay separate.
                FileInfo setFileInfo = new FileInfo(selectFile);
                FileInfo readyFileInfo = new FileInfo(selectFile);
                setDirectPathReady(readyFileInfo);

                // split drops trailing empty strings, so a path such as "docs/sub/" gives
                // ["docs","sub"] and the name becomes "sub".
                String[] pathArray = setFileInfo.path.split("/");
                if (pathArray != null && pathArray.length > 0) {
                    setFileInfo.name = pathArray[pathArray.length - 1];
                }
                // Takes the URL prefix and full URL that setDirectPathReady wrote into
                // readyFileInfo, so setShareMount can find the share name after the ip.
                setFileInfo.smbParamPath = readyFileInfo.smbParamPath;
                setFileInfo.path = readyFileInfo.path;
                setShareMount(setFileInfo);
            } else if (mFileInfo.size() == 0 && selectFile.id.equals("") && selectFile.pw.equals("")) {
                FileInfo setFileInfo = new FileInfo(selectFile);
                FileInfo readyFileInfo = new FileInfo(selectFile);
                setDirectPathReady(readyFileInfo);

                String[] pathArray = setFileInfo.path.split("/");
                if (pathArray != null && pathArray.length > 0) {
                    setFileInfo.name = pathArray[pathArray.length - 1];
                }
                setFileInfo.smbParamPath = readyFileInfo.smbParamPath;
                setFileInfo.path = readyFileInfo.path;
                setShareMount(setFileInfo);
            } else if (selectFile.isServer == true) {
                // Saved credentials are looked up by server name; when both saved fields are
                // empty, the host search is made as a guest.
                NetworkCommonData data = RoseWareProvider.networkGroupInfo(mContext, RoseWareProvider.NETWORK_WORKGROUP, selectFile.name);
                if (data != null) {
                    selectFile.id = data.getId();
                    selectFile.pw = data.getPassword();
                    getHostSearch(selectFile, selectFile.id.equals("") && selectFile.pw.equals(""));
                } else {
                    login(selectFile);
                }
            } else if (selectFile.isShare == true) {
                String path = selectFile.path + selectFile.name + "/";
                mCurrentFileInfo.name = selectFile.name;
                setConnectTaskStart(depth, path, selectFile, false);
            }
        }
    }

    @Override
    public int getFolderIndexCnt(int index){
        int cnt = 0;
        ArrayList<FileInfo> currentDepthFilterInfo = getCurrentDepthFileInfo();
        for(int i=0 ; i < index ; i++){
            FileInfo fileInfo = currentDepthFilterInfo.get(i);
            if(fileInfo.path != null) {
                if (fileInfo.isShare) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    @Override
    public void getContainerClick(FileInfo containerSelectFile) {
        if(mFileInfo.size()== 0 && containerSelectFile.id.length() > 0 && containerSelectFile.pw.length() > 0) {
            setDirectPathReady(containerSelectFile);
        }else if(containerSelectFile.isShare == true) {
            String path = containerSelectFile.path + containerSelectFile.name + "/";
            mCurrentFileInfo.name = containerSelectFile.name;
            setConnectTaskStart(0, path, containerSelectFile, false);
        }else{
            mRv.setAdapter(mAdapter);
        }
    }

    @Override
    void onRefresh() {
        final int size = mHistoryFileInfo.size();
        if (size == 0) {
            return;
        }

        // The last history entry is copied, and then the list goes back to its index and is
        // reloaded. The network root is scanned again; any other entry reconnects with
        // isConnecting set, so the credentials are saved again. A share or folder entry keeps its
        // parent's URL as path, so its own URL adds its name, as getFileDepth does; a server or
        // direct entry keeps its URL prefix apart, in smbParamPath.
        HistoryInfo oldHistory = new HistoryInfo(mHistoryFileInfo.get(size - 1));
        onBackDepth(size - 1);
        if (size == 1 && oldHistory.selectFileInfo.name.equals(mContext.getString(R.string.music_menu_item_network))) {
            getNetSearch(oldHistory.selectFileInfo);
        } else {
            FileInfo listed = oldHistory.selectFileInfo;
            String path = listed.isShare ? listed.path + listed.name + "/" : listed.smbParamPath + listed.path;
            setConnectTaskStart(0, path, oldHistory.selectFileInfo, true);
        }
    }

    @Override
    void onAdapterIconClick(final FileInfo fileInfo, int pos) {
        if (mFileInfo.size() == 1) {
            if(fileInfo.id.length() < 1) {
                login(fileInfo);
            }else{
                RadioboxSelectDialog dialog = new RadioboxSelectDialog(mContext,fileInfo.name,
                        mContext.getResources().getStringArray(R.array.smb_sub_menu));
                dialog.setListSelectDialogFinishListener(new RadioboxSelectDialog.ListSelectDialogFinishListener() {
                    @Override
                    public void FinishPopup(int result, int selectedIndex) {
                        // POPUP_ACCEPT confirms the menu. Row 0 edits the saved credentials and row 1
                        // deletes them.
                        if(result == Define.POPUP_ACCEPT){
                            if(selectedIndex == 0) {
                                NetworkCommonData data = RoseWareProvider.networkGroupInfo(mContext, RoseWareProvider.NETWORK_WORKGROUP, fileInfo.name);
                                String[] hints = mContext.getResources().getStringArray(R.array.smb_login);
                                // The edit dialog is filled in with the saved id, password and
                                // guest flag of this server.
                                EditInputDialog editDialog = new EditInputDialog(mContext, mContext.getString(R.string.progress_dialog_title2) + " " + fileInfo.name,
                                        hints, data.getId(), data.getPassword(), 1, 1, true,data.isCheck());
                                editDialog.setEditInputDialogFinishListener(new EditInputDialog.EditInputDialogFinishListener() {
                                    @Override
                                    public void FinishPopup(int type, int status, String name, String password, boolean checkbox) {
                                        if (type != Define.POPUP_ACCEPT) return;

                                        switch (status){
                                            // The new credentials are written into the row itself,
                                            // and the host is searched again; checkbox is passed
                                            // as the guest flag.
                                            case Define.DB_SECTION_CHANGE: { //  change_ID_Password
                                                fileInfo.id = name;
                                                fileInfo.pw = password;
                                                getHostSearch(fileInfo, checkbox);
                                                Timber.tag(TAG).d("[change_ID_Password] DB_SECTION_CHANGE");
                                                break;
                                            }case Define.DB_SECTION_NOT_CHANGE:
                                                Timber.tag(TAG).d("[change_ID_Password] DB_SECTION_NOT_CHANGE");
                                                break;
                                        }
                                    }
                                });
                                editDialog.show();
                            }
                            else if(selectedIndex == 1){
                                // After the saved entry is deleted, the row's id and pw are
                                // cleared as well, so the next icon click opens the login dialog.
                                RoseWareProvider.DeleteNetworkWorkGroup(mContext, fileInfo.name);
                                setSelectFileInfoUpdate(fileInfo, true);
                                Utils.showToast(mContext, fileInfo.name + " " + mContext.getResources().getString(R.string.file_list_dir_msg6));
                            }
                        }
                    }
                });
                dialog.show();

            }
        }
    }
    /**
     * Opens the share input dialog filled in from the clicked row. On finish, the typed smb URL is
     * split into host and path, and NetworkDirectInputConnectTask checks it; a successful check
     * broadcasts a folder refresh.
     */
    StorageCopyDepthItemAdapter.onStorageNetworkPathAddListener onStorageNetworkPathAddListener = new StorageCopyDepthItemAdapter.onStorageNetworkPathAddListener(){
        @Override
        public void onItemClick(final FileInfo fi) {
            ArrayList<FileInfo> list = RoseWareProvider.getAllNetworkDirectSaveGroupInfo(mContext);
            // At most NETWORK_ADD_CNT direct share entries can be saved. The toast reports that number.
            if(list !=null && list.size() == Define.NETWORK_ADD_CNT) {
                String str = String.format(mContext.getResources().getString(R.string.set_smb_network_share_add_limit), Define.NETWORK_ADD_CNT);
                Utils.showToast(mContext, str);
                return;
            }

            StorageInputShareDialog dialog = new StorageInputShareDialog(mContext, StorageInputShareDialog.Type.SMB);
            int cutLen = 0;
            if(fi.path.contains("@")){
                String[] str = fi.path.split("@");
                cutLen = str[0].length()+1;
            }else if(fi.path.contains("smb://")){
                cutLen = "smb://".length();
            }
            String tempPath =  "smb://"+fi.path.substring(cutLen) + fi.name;
            dialog.setData( fi.id, fi.pw, tempPath);
            dialog.setOnFinishListener(new StorageInputShareDialog.onFinishListener() {

                @Override
                public void onSmbFinish(String id, String ps, String path) {
                    if(path.contains("smb://")) {
                        String savePath = path.replace("smb://","");
                        String[] pathSplit = savePath.split("/");
                        FileInfo setFileInfo = new FileInfo();
                        setFileInfo.ip = pathSplit[0];
                        setFileInfo.name = "//"+pathSplit[0];
                        setFileInfo.path = savePath.substring(Math.min(savePath.length(), pathSplit[0].length()+1))+"/";
                        setFileInfo.id = id;
                        setFileInfo.pw = ps;

                        String[] filePath = setFileInfo.path.split("/");
                        if(filePath.length == 0) {
                            Utils.showToast(mContext, R.string.music_network_path_mount_failed);
                            return;
                        }

                        // Empty id and password give a guest URL with no "id:pw@" part.
                        if(setFileInfo.id.equals("") && setFileInfo.pw.equals("")){
                            setFileInfo.smbParamPath = connectingWithSmbServer(new String[]{setFileInfo.ip, setFileInfo.id, setFileInfo.pw, ""}, true);
                        }else {
                            setFileInfo.smbParamPath = connectingWithSmbServer(new String[]{setFileInfo.ip, setFileInfo.id, setFileInfo.pw, ""}, false);
                        }

                        // The task gets the full URL: the built prefix plus the share path.
                        NetworkDirectInputConnectTask connectTask = new NetworkDirectInputConnectTask(mContext, setFileInfo, setFileInfo.smbParamPath+setFileInfo.path, mPbloading);
                        connectTask.setListener(new NetworkDirectInputConnectTask.onFinishListener() {
                            public void onFinish(boolean isCheck) {
                                if(isCheck == true){
                                    Intent intent = new Intent(Define.ACTION_FOLDER_REFRESH);
                                    mContext.sendBroadcast(intent);
                                }
                            }
                        });
                        connectTask.executeInParallel();
                    }else{
                        Utils.showToast(mContext, R.string.file_list_dir_msg5);
                    }
                }
            });
            dialog.show();
        }
    };

    /**
     * Does nothing while an earlier scan is still running.
     */
    public void getNetSearch(FileInfo selectFile) {
        if (mNetSearchTask == null) {
            mNetSearchTask = new NetWorkListSearch(mContext.getString(R.string.file_list_dir_msg), selectFile);
            mNetSearchTask.executeInParallel();
        }
    }

    /**
     * Sends an ARP request through the HTTP client and ignores its result. It then sets the root
     * and current entries from the input, before smbParamPath is rebuilt. It changes the given
     * selectFile in place, so smbParamPath holds the URL prefix and path holds the full URL;
     * getFileDepth reads both after this call. The listed entry is named "name/path" and is
     * connected with isConnecting set, so its credentials get saved.
     */
    private void setDirectPathReady(FileInfo selectFile) {
        API.SenderClient senderClient = ServiceGenerator.createService(API.SenderClient.class, selectFile.ip, 3);
        Call<NetworkStats> caller = senderClient.sendARP();
        caller.enqueue(new Callback<NetworkStats>() {
            @Override
            public void onFailure(Call call, Throwable t) { }

            @Override
            public void onResponse(Call call, Response response) { }
        });

        mRootFileInfo = new FileInfo(selectFile);
        mCurrentFileInfo = new FileInfo(selectFile);
        FileInfo setSelectFile = new FileInfo(selectFile);
        setSelectFile.name = setSelectFile.name+"/"+setSelectFile.path;

        if(selectFile.id.equals("") && selectFile.pw.equals("")){
            selectFile.smbParamPath = connectingWithSmbServer(new String[]{selectFile.ip, selectFile.id, selectFile.pw, ""}, true);
        }else {
            selectFile.smbParamPath = connectingWithSmbServer(new String[]{selectFile.ip, selectFile.id, selectFile.pw, ""}, false);
        }
        selectFile.path = selectFile.smbParamPath+selectFile.path;
        setSelectFile.smbParamPath = selectFile.smbParamPath;

        setConnectTaskStart(0, selectFile.path, setSelectFile, true);
    }
    public static String connectingWithSmbServer(String[] paramArray, boolean guest) {
        String realPath = "";
        try {
            //1. collect params
            String ip = paramArray[0];
            String workgroup = paramArray[3];

            // URL-encode special characters in id and password
            paramArray[1] = encodeSpecialCharacters(paramArray[1]);
            paramArray[2] = encodeSpecialCharacters(paramArray[2]);

            realPath = "smb://"+(TextUtils.isEmpty(workgroup)?"":workgroup+";")+(guest?"":paramArray[1]+":"+paramArray[2]+"@") +ip+"/";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return realPath;
    }
    /**
     * Escapes "%" first, then URL-encodes each listed special character of the original string,
     * replacing every occurrence at once; "a@b#" becomes "a%40b%23". Repeats are harmless, since
     * the first replacement leaves none of that character. URLEncoder keeps "-", "_", "." and "*"
     * as they are, so those are not changed. Null or empty input is returned unchanged.
     */
    public static String encodeSpecialCharacters(String string) {
        if(!TextUtils.isEmpty(string)) {
            char chars[] = string.toCharArray();
            string = string.replace("%", "%25");
            for (int i = 0; i < chars.length; i++) {
                String regex = String.valueOf(chars[i]);
                try {
                    boolean result = Pattern.matches("^[!@#$^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>\\/?~`]+$", regex); // SPECIAL
                    if (result == true) {
                        string = string.replace(regex, URLEncoder.encode(regex, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return string;
    }

    /**
     * Replaces mNetConnectTask with a new task and gives it a copy of the current mRootFileInfo as
     * the entry to save. isConnecting makes that task store or update the credentials once the
     * listing succeeds.
     */
    private void setConnectTaskStart(int position, String path, FileInfo selectFile, boolean isConnecting) {
        mNetConnectTask = new NetworkConnectAsyncTask(path);
        mNetConnectTask.setSelectFile(selectFile);
        mNetConnectTask.setPosition(position);
        mNetConnectTask.setSaveFile(mRootFileInfo);
        if (isConnecting == true) mNetConnectTask.setConnecting();
        mNetConnectTask.executeInParallel();
    }

    /**
     * Fills the login dialog with saved credentials if any exist, with search set to 1 in that
     * case. On accept, a copy of the entry with the typed id and password is searched, using the
     * checkbox as the guest flag.
     */
    public void login(final FileInfo selectFile) {
        String[] hints = mContext.getResources().getStringArray(R.array.smb_login);
        NetworkCommonData data = RoseWareProvider.networkGroupInfo(mContext, RoseWareProvider.NETWORK_WORKGROUP, selectFile.name);
        int search = 0;
        String id = "";
        String pw = "";
        boolean guest = false;
        if (data != null) {
            id = data.getId();
            pw = data.getPassword();
            guest = data.isCheck();
            search = 1;
        }
        EditInputDialog dialog = new EditInputDialog(mContext, mContext.getString(R.string.progress_dialog_title2) + " " + selectFile.name,
                hints, id, pw, search, 1, true, guest);
        dialog.setEditInputDialogFinishListener(new EditInputDialog.EditInputDialogFinishListener() {
            @Override
            public void FinishPopup(int type, int status, String name, String password, boolean checkbox) {
                if (type == Define.POPUP_ACCEPT) {
                    FileInfo setSelectFile = new FileInfo(selectFile);
                    setSelectFile.id = name;
                    setSelectFile.pw = password;
                    getHostSearch(setSelectFile, checkbox);
                }
            }

        });
        dialog.show();
    }

    /**
     * Applies only while the root level alone is loaded, and changes the first row whose name
     * matches. A reset clears id and pw and redraws the list; otherwise the credentials are copied
     * into the row without a redraw.
     */
    private void setSelectFileInfoUpdate(FileInfo fileInfo, boolean bReset) {
        if (mFileInfo.size() == 1) {
            ArrayList<FileInfo> data = mFileInfo.get(0);
            for(FileInfo item : data) {
                if (item.name.equals(fileInfo.name)){
                    if (bReset) {
                        item.id = "";
                        item.pw = "";
                        mAdapter.notifyDataSetChanged();
                    } else {
                        item.id = fileInfo.id;
                        item.pw = fileInfo.pw;
                    }
                    break;
                }
            }
        }
    }

    private void getHostSearch(FileInfo selectFile, boolean guest) {
        NetWorkHostConnectTask task = new NetWorkHostConnectTask(selectFile, guest);
        task.setListener(new NetWorkHostConnectTask.onFinishListener() {
            @Override
            public void onFinish(FileInfo fileInfo) {
                mRootFileInfo = new FileInfo(fileInfo);
                mCurrentFileInfo = new FileInfo(fileInfo);
                String path = "";
                if ("".equals(mRootFileInfo.id) && "".equals(mRootFileInfo.pw)) {
                    path = "smb://" + mRootFileInfo.ip + "/";
                } else {
                    path = mRootFileInfo.smbParamPath;
                }
                setConnectTaskStart(0, path, mRootFileInfo, true);
            }
        });
        task.executeInParallel();
    }

    // Escapes the characters that keep a special meaning inside a double-quoted shell argument
    private static String escapeShellQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for the other characters are not
        // doubled; a"b$ becomes a\"b\$.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    // Wraps a value in single quotes for use as one literal shell word
    private static String quoteShellSingle(String value) {
        // Each single quote closes the quoted text, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void setShareMount(FileInfo setFileInfo) {

        String[] filePath = setFileInfo.path.substring(setFileInfo.path.indexOf(setFileInfo.ip)+setFileInfo.ip.length()+1).split("/");
        // Text made only of slashes splits to nothing and stops here; empty text gives one empty
        // segment, so the entry's name is used as the share.
        if(filePath.length == 0) return;

        String shareName = (filePath[0].length() == 0 ?setFileInfo.name:filePath[0]);
        // The quoted name is reused in each command, so a share name with spaces stays one shell
        // word.
        String path = "/"+quoteShellSingle(shareName);
        // This text is matched as a plain substring against each line of /proc/mounts, so it must
        // have the same form the mount table lists: the unquoted source, ended by the space after it.
        String checkPath = "//"+setFileInfo.ip+"/"+shareName+" ";

        if (!getCheckShareExist(checkPath)) {
            String rootIp = quoteShellSingle(mRootFileInfo.ip);
            // The ip comes from the root entry and is quoted the same way; mkdir -p creates the
            // parent directories, and chmod changes only the ip directory.
            String command = " mkdir -p /mnt/media_rw/cifs/" + rootIp + path + "\n chmod 777 /mnt/media_rw/cifs/" + rootIp + "\n";
            if (mRootFileInfo.id != null && (mRootFileInfo.id == null || !mRootFileInfo.id.equals(""))) {
                // The credentials sit inside a double-quoted option, so they are escaped to keep
                // $, `, " and \ literal. The trailing & runs the mount in the background, so the
                // commands that follow do not wait for it.
                command += " mount -t cifs //" + rootIp + path + "  /mnt/media_rw/cifs/" + rootIp + path +
                        " -o \"user=" + escapeShellQuoted(setFileInfo.id) + ",pass=" + escapeShellQuoted(setFileInfo.pw) + ",vers=2.0,uid=1023,gid=1023,file_mode=0777,dir_mode=0777,iocharset=utf8\" &\n";
            } else {
                command += " mount -t cifs //" + rootIp + path + "  /mnt/media_rw/cifs/" + rootIp + path +
                        " -o \"user=g,pass=,vers=2.0,uid=1023,gid=1023,file_mode=0777,dir_mode=0777,iocharset=utf8\" &\n";
            }
            Utils.Companion.sendCommand(mContext, command);

            // The Java File checks use the unquoted ip and the quoted share segment, while the
            // shell command quotes the ip as well.
            String smbPath = Define.MOUNT_HEAD+"/"+setFileInfo.ip+path;
            File file = new File(smbPath);
            File nomediaFile = new File(Define.MOUNT_HEAD+"/"+".nomedia");
            if(!file.exists()) {
                Utils.Companion.sendCommand(mContext, "busybox mkdir -p "+Define.MOUNT_HEAD+"/"+quoteShellSingle(setFileInfo.ip)+path);
            }

            // Android media scanners skip a directory that holds a .nomedia file, so mounted media
            // is kept out of the scan.
            if(!nomediaFile.exists()) {
                makeFile(new File(Define.MOUNT_HEAD),Define.MOUNT_HEAD+"/"+".nomedia");
            }

            Utils.Companion.sendCommand(mContext, "busybox mount -o remount,rw /mnt/media_rw/cifs/");
        }
    }


    /**
     * Creates fileName only when path is a directory. It returns null if path is not a directory;
     * otherwise it returns the File whether it already existed, was created or failed to be
     * created.
     */
    private File makeFile(File path, String fileName) {
        boolean isSuccess = false;
        File file = null;
        if (path.isDirectory()) {
            file = new File(fileName);
            if ( ! file.exists()) {
                try {
                    isSuccess = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Timber.tag(TAG).d("isSuccess = " + isSuccess);
                }
            } else {
                Timber.tag(TAG).d("file.exists");
            }
        }
        return file;
    }

    // Returns true if a line of /proc/mounts contains the given share path
    public static boolean getCheckShareExist(String sharePath) {
        BufferedReader reader = null;
        try {
            // Any read error counts as not mounted; the finally block closes the reader on every
            // path, including the early return.
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(sharePath)) {
                    return true;
                }
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { }
            }
        }
        return false;
    }


    /**
     * Turns the raw entries from the SMB service into one list level, mounting the share first
     * when a share was clicked.
     */
    private class NetworkGetListAsyncTask extends AsyncTaskParallel<Void, Void, ArrayList<FileInfo>> {
        private ArrayList<FileInfo> mFile;
        private String mPath;
        FileInfo mSelectFile;
        private int mPosition;
        /**
         * Becomes true once any plain file is listed, whatever its type; it is passed to the
         * history entry and to the finish listener.
         */
        private boolean isMediaFileInFolder;

        public NetworkGetListAsyncTask(ArrayList<FileInfo> fileInfos, String path) {
            this.mFile = fileInfos;
            this.mPath = path;
        }

        public void setSelectFile(FileInfo fileInfo) {
            this.mSelectFile = new FileInfo(fileInfo);
        }

        public void setPosition(int position) {
            this.mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, " NetworkGetListAsyncTask onPreExecute");
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... voids) {
            ArrayList<FileInfo> searchList = new ArrayList<>();

            // Mounting runs before the listing, on this background thread; it reads mRootFileInfo,
            // so a root must already be set.
            if(mSelectFile.isShare == true) setShareMount(mSelectFile);
            try {
                searchList = searchSmbFile(mFile, mPath, mRootFileInfo.ip, mRootFileInfo.id, mRootFileInfo.pw);
            } catch (SmbException e) {
                e.printStackTrace();
            }

            return searchList;
        }

        /**
         * Copies the entries and sorts them with the inherited alph_asc comparator. Names ending
         * in "/" become folders, with path set to the parent URL and isShare set; other names
         * become files, with path set to the URL plus the name. Folders come before files in the
         * result. The loop stops early if the newest listing task was cancelled.
         */
        public ArrayList<FileInfo> searchSmbFile(ArrayList<FileInfo> listFiles, String searchPath, String ip, String id, String pw) throws SmbException {

            List<FileInfo> fileInfos = new ArrayList<>();
            for (FileInfo fileInfo : listFiles) {
                fileInfos.add(fileInfo);
            }

            Collections.sort(fileInfos, alph_asc);

            ArrayList<FileInfo> searchList = new ArrayList<>();
            ArrayList<FileInfo> dirList = new ArrayList<>();
            ArrayList<FileInfo> fileList = new ArrayList<>();

            for (FileInfo file : fileInfos) {
                if(mNetGetListTask != null && mNetGetListTask.isCancelled()) break;

                String fileLabel = file.name;
                // Only at the server's root URL, names ending in "$" or "$/" are left out.
                if (searchPath.equals(mRootFileInfo.smbParamPath)) {
                    if(fileLabel.endsWith("$") || fileLabel.endsWith("$/")){ continue;} // skip shares ending with '$' at the root
                }

                if(isHiddenFile(fileLabel)) continue;

                if (file.name.endsWith("/")) {
                    if (fileLabel.endsWith("/")) {
                        // "docs/" is stored as "docs"; the parent URL is kept in path, which is
                        // why clicks add the name and a slash again.
                        fileLabel = fileLabel.substring(0, fileLabel.length() - 1);
                    }

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.name = fileLabel;
                    fileInfo.path = searchPath;
                    fileInfo.ip = ip;
                    fileInfo.id = id;
                    fileInfo.pw = pw;
                    fileInfo.isShare = true;
                    dirList.add(fileInfo);
                } else {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.name = fileLabel;
                    fileInfo.path = searchPath + fileLabel;
                    // The extension is the text after the last dot: "a.b.mp3" gives "mp3", and a
                    // name with no dot, such as "readme", gives the whole name because lastIndexOf
                    // returns -1.
                    fileInfo.ext = fileInfo.name.substring(fileInfo.name.lastIndexOf(".") + 1);
                    fileInfo.isFile = true;
                    fileList.add(fileInfo);

                    if (isMediaFileInFolder == false) isMediaFileInFolder = true;

                }
            }
            searchList.addAll(dirList);
            searchList.addAll(fileList);
            return searchList;
        }

        /**
         * Returns true if the value equals one of the given types, ignoring case.
         */
        public boolean isMedia(String filePath, String[] arrType) {
            boolean isMedia = false;
            for (int i = 0; i < arrType.length; i++) {
                if (filePath.equalsIgnoreCase(arrType[i])) {
                    isMedia = true;
                    break;
                }
            }
            return isMedia;
        }

        /**
         * Returns true if the file name starts with a dot.
         */
        public boolean isHiddenFile(String filePath) {
            return filePath.charAt(0) == '.';
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> fileInfos) {
            super.onPostExecute(fileInfos);
            if (fileInfos != null) {
                HistoryInfo history = new HistoryInfo(mSelectFile.name, mPosition, isMediaFileInFolder, mSelectFile);
                addHistoryData(history);
                mAdapter.setData(fileInfos);
                mFileInfo.add(fileInfos);
                mAdapter.notifyDataSetChanged();
                setListPosition(0);
                if(onSearchFinishListener != null){
                    if(fileInfos.size() > 0) {
                        onSearchFinishListener.onSearchFinish(isMediaFileInFolder);
                    }else{
                        onSearchFinishListener.onSearchError();
                    }
                }
            }
        }
    }

    /**
     * Builds the root level: every candidate address that accepts a TCP connection and has a
     * NetBIOS name becomes a server row, and saved credentials are attached by name.
     */
    private class NetWorkListSearch extends StorageBaseAsyncTask{

        FileInfo mSelectFileInfo;
        public NetWorkListSearch(String title, FileInfo fileInfo) {
            super(title);
            mSelectFileInfo = new FileInfo(fileInfo);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the levels and history first makes the scan result level 0.
            mFileInfo.clear();
            mHistoryFileInfo.clear();
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... voids) {

            final ArrayList<FileInfo> searchList = new ArrayList<>();
            ArrayList<String> ips = new ArrayList<>();
            Utils.netArpReadIP(ips);

            for (String dstAddress: ips) {
                Socket socket = new Socket();
                try {
                    // A 100 ms connect timeout on port 139. A host that refuses, times out or
                    // fails the NetBIOS lookup is dropped without a message, and the socket is
                    // closed in finally.
                    socket.connect(new InetSocketAddress(dstAddress, 139), 100);
                    String name = NbtAddress.getAllByAddress(dstAddress)[0].getHostName();
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.name = name;
                    fileInfo.isServer = true;
                    searchList.add(fileInfo);
                } catch (Exception e) {
                } finally {
                    try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }

            ArrayList<NetworkCommonData> dataList = RoseWareProvider.getAllNetworkSaveGroupInfo(mContext);
            // For each saved entry, only the first server row with the same name gets its id and
            // password.
            for (NetworkCommonData data : dataList) {
                for (FileInfo file : searchList) {
                    if (data.getName() != null && data.getName().equals(file.name)) {
                        file.id = data.getId();
                        file.pw = data.getPassword();
                        break;
                    }
                }
            }

            return searchList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> fileInfos) {
            super.onPostExecute(fileInfos);
            if (fileInfos != null) {
                // The history label is the network menu name, which getFileDepth and onRefresh
                // compare against to restart the scan.
                HistoryInfo history = new HistoryInfo(mContext.getString(R.string.music_menu_item_network), 0,false, mSelectFileInfo);
                addHistoryData(history);
                mAdapter.setData(fileInfos);
                mFileInfo.add(fileInfos);
                mAdapter.notifyDataSetChanged();
                setListPosition(0);
                if(onSearchFinishListener != null){
                    if(fileInfos.size() > 0) {
                        onSearchFinishListener.onSearchFinish(false);
                    }else{
                        onSearchFinishListener.onSearchError();
                    }
                }
            }
            // Cleared even when the result is null, so the next getNetSearch can start a scan.
            mNetSearchTask = null;
        }
    }

    /**
     * Asks the SMB service held by StorageCopyManagerActivity for the text listing of mPath, using
     * the clicked entry's credentials, then parses it. When isConnecting is set, it adds or edits
     * the saved workgroup entry named after mSaveFile and updates the matching root row, then
     * starts the listing task. It always returns null, so only the listing task fills the UI. If
     * no service is available, nothing is listed.
     */
    public class NetworkConnectAsyncTask extends StorageBaseAsyncTask {
        String mPath;
        FileInfo mSelectFile;
        FileInfo mSaveFile;
        boolean isConnecting = false;

        public NetworkConnectAsyncTask(String path) {
            super(StorageNetworkDepthListContainer.this.mContext.getString(R.string.file_list_dir_msg));
            this.mPath = path;
        }

        int mPosition;
        public void setPosition(int position) {
            this.mPosition = position;
        }

        public void setSelectFile(FileInfo fileInfo) {
            this.mSelectFile = new FileInfo(fileInfo);
        }

        public void setSaveFile(FileInfo fileInfo) {
            this.mSaveFile = new FileInfo(fileInfo);
        }

        public void setConnecting() {
            this.isConnecting = true;
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... voids) {
            IRoseSmbService roseSmbService = StorageCopyManagerActivity.Companion.getRoseSmbService();
            if (roseSmbService != null) {
                try {
                    // The listing uses mSelectFile's credentials, while the credentials saved
                    // below come from mSaveFile, the root copy.
                    String fileResponse = roseSmbService.getSmbDirSearch(mPath, mSelectFile.id, mSelectFile.pw);
                    if (fileResponse != null && fileResponse.length() > 0) {
                        SmbFileInfoResult result = Utils.Companion.readSmbDataTextFile(fileResponse, null, SmbFileInfoResult.class);
                        if (result.fileInfoArr.size() >= 0) {
                            if (isConnecting) {
                                NetworkCommonData data = RoseWareProvider.networkGroupInfo(mContext, RoseWareProvider.NETWORK_WORKGROUP, mSaveFile.name);
                                if (data == null) { //저장된 그룹명이 없음
                                    RoseWareProvider.AddWorkGroup(mContext, mSaveFile.name, mSaveFile.id, mSaveFile.pw, mSaveFile.ip, false);
                                } else { //저장 된 데이터 있음
                                    //id 또는 password가 다르면 에디트로 바꿔줌
                                    if ((data.getId() != null && !data.getId().equals(mSaveFile.id)) || (data.getPassword() != null && !data.getPassword().equals(mSaveFile.pw))) {
                                        RoseWareProvider.EditWorkGroupInfo(mContext, mSaveFile.name, mSaveFile.id, mSaveFile.pw, mSaveFile.isShare);
                                    }
                                }
                                // The rows behind the adapter are changed on the UI thread.
                                mEventHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setSelectFileInfoUpdate(mSaveFile, false);
                                    }
                                });
                            }
                            Timber.tag(TAG).d("NetworkConnectAsyncTask length : "+result.fileInfoArr.size()+", Path : "+mPath);
                            // mNetGetListTask now points to this new task, so any earlier listing
                            // loop that checks it for cancellation sees the new task instead.
                            mNetGetListTask = new NetworkGetListAsyncTask(result.fileInfoArr, mPath);
                            mNetGetListTask.setPosition(mPosition);
                            mNetGetListTask.setSelectFile(mSelectFile);
                            mNetGetListTask.executeInParallel();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the request, parsing or saving shows the SMB error toast
                    // through the handler.
                    mEventHandler.sendEmptyMessage(MESSAGE_SMB_ERROR);
                }
            }
            return null;
        }
    }
}
