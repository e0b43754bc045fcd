/*
 * Stand-in for the SMB search service, which is another app on the device
 * (component com.renmeren.smbservice/.SmbSearchService). It lists an smb:// path with jcifs and
 * hands the entries over as a SmbFileInfoResult JSON file under Utils.SmbDataPath().
 */
package com.renmeren.smbservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.common.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SmbSearchService extends Service {

    private final IRoseSmbService.Stub mBinder = new IRoseSmbService.Stub() {
        @Override
        public String getSmbDirSearch(String path, String id, String pw) throws RemoteException {
            try {
                return search(path, id, pw);
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Lists the path (as guest when id and pw are empty) and returns the name of the JSON file. */
    static String search(String path, String id, String pw) throws IOException {
        boolean guest = (id == null || id.isEmpty()) && (pw == null || pw.isEmpty());
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, guest ? "guest" : id, guest ? "" : pw);
        ArrayList<FileInfo> entries = new ArrayList<>();
        for (SmbFile file : new SmbFile(path, auth).listFiles()) {
            FileInfo info = new FileInfo();
            info.name = file.getName();
            entries.add(info);
        }
        String name = UUID.randomUUID().toString();
        File dir = new File(Utils.Companion.SmbDataPath());
        dir.mkdirs();
        try (Writer writer = new FileWriter(new File(dir, name + ".json"))) {
            new Gson().toJson(Collections.singletonMap("fileInfoArr", entries), writer);
        }
        return name;
    }
}
