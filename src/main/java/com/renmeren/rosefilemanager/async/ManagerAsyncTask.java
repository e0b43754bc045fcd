/*
 * Scans the device's mount table in the background and builds the root list for the storage
 * browser. Each qualifying removable mount under /mnt becomes a directory entry named after its
 * matching StorageVolume description. A single network server entry is then appended unless the
 * task was built for the media library. The list goes to the listener on the main thread through
 * onPostExecute. Entries keep /proc/mounts order, and the network entry, when present, is always
 * last.
 */
package com.renmeren.rosefilemanager.async;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.AsyncTaskParallel;
import com.renmeren.rosefilemanager.common.FileInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ManagerAsyncTask extends AsyncTaskParallel<Void, Void, ArrayList<FileInfo>> {

    public enum dir_type {
        NONE, MEDIA_LIB_ADD_DELETE
    }

    public interface onFinishListener {
        void onFinish(ArrayList<FileInfo> data);
    }

    private Context mContext;
    private boolean isMedialibrary;
    onFinishListener listener;
    /**
     * Only MEDIA_LIB_ADD_DELETE changes behaviour: it skips the whole mount scan, so the result
     * holds at most the network entry.
     */
    private dir_type mDirType = dir_type.NONE;

    public ManagerAsyncTask(Context context, boolean isMedialibrary, onFinishListener listener) {
        this.mContext = context;
        this.isMedialibrary = isMedialibrary;
        this.listener = listener;
    }


    @Override
    protected ArrayList<FileInfo> doInBackground(Void... voids) {

        return getStorageDirectories();
    }

    /**
     * Can be called directly as well as from doInBackground. It reads the file system and system
     * services, so it belongs off the main thread.
     */
    public ArrayList<FileInfo> getStorageDirectories() {

        ArrayList<FileInfo> data = new ArrayList<>();

        if(!mDirType.equals(dir_type.MEDIA_LIB_ADD_DELETE)) {
            BufferedReader bufReader = null;

            // If /proc/mounts can't be opened or a read fails, the exception is swallowed and any
            // entries already added are kept. The finally block closes the reader in every case.
            try {
                bufReader = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = bufReader.readLine()) != null) {
                    // Cheap first filter on the raw line. The first space-separated token is the
                    // device and the second is the mount point.
                    if (line.contains("vfat") || line.contains("/mnt")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        String unused = tokens.nextToken(); //device
                        String mount = tokens.nextToken(); //mount point

                        // Only vold-managed block devices count. Secure, asec, obb, device-mapper
                        // and tmpfs lines are dropped even when they mention /mnt.
                        if (line.contains("/dev/block/vold")) {
                            if (!line.contains("/mnt/secure")
                                    && !line.contains("/mnt/asec")
                                    && !line.contains("/mnt/obb")
                                    && !line.contains("/dev/mapper")
                                    && !line.contains("tmpfs")) {
                                if (mount.contains("/mnt/")) {
                                    FileInfo item = new FileInfo();
                                    // Strips the five characters of "/mnt/". For example,
                                    // "/mnt/media_rw/ABCD-1234" becomes "media_rw/ABCD-1234",
                                    // which getRootStorageNm then tries to match against a volume.
                                    String subStr = mount.substring(5, mount.length());
                                    item.name = getRootStorageNm(subStr);
                                    // The same example gives the path "/storage/ABCD-1234". Mounts
                                    // outside /mnt/media_rw keep their path unchanged.
                                    item.path = mount.replace("/mnt/media_rw", "/storage");
                                    item.isDir = true;
                                    data.add(item);
                                }
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // The network entry gets a label and isServer but no path. Code that handles the list must
        // check isServer rather than path.
        if(!isMedialibrary) {
            FileInfo item = new FileInfo();
            item.name = mContext.getString(R.string.music_menu_item_network);
            item.isServer = true;
            item.isDir = true;
            data.add(item);
        }

        return data;
    }

    /**
     * Returns the description of the first non-emulated volume whose UUID or description appears
     * in rootNm. If no volume matches, rootNm comes back unchanged.
     */
    private String getRootStorageNm(String rootNm) {
        String resultStr = rootNm;

        StorageManager storageManager = mContext.getSystemService(StorageManager.class);
        List<StorageVolume> arrStorageList = storageManager.getStorageVolumes();
        try {
            for (StorageVolume storage : arrStorageList) {
                if (!storage.isEmulated()) {
                    // getUuid can be null; such a volume is matched by its description alone.
                    if ((storage.getUuid() != null && rootNm.contains(storage.getUuid())) || rootNm.contains(storage.getDescription(mContext))) {
                        rootNm = storage.getDescription(mContext);
                        break;
                    }
                }
            }
            // resultStr is only overwritten after the loop ends. If a NullPointerException
            // escapes, for example from a null description passed to contains, the original input
            // is returned.
            resultStr = rootNm;
        } catch (NullPointerException ignored) {
        }

        return resultStr;
    }

    @Override
    protected void onPostExecute(ArrayList<FileInfo> fileInfos) {
        super.onPostExecute(fileInfos);

        // The listener is called without a null check, so the constructor must be given a non-null
        // listener.
        listener.onFinish(fileInfos);
    }
}
