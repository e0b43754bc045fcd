/*
 * Reads and writes saved network credentials through a content provider at a fixed authority,
 * using two tables: workgroups with an anonymous flag, and direct shares keyed by IP and path.
 * Each query method turns rows into FileInfo or NetworkCommonData objects and closes its cursor in
 * a finally block. The insert, update and delete methods build ContentValues with the same column
 * constants the queries read, so a renamed column must change here in both directions. The
 * anonymous flag is stored as the integer 1 or 0.
 */
package com.renmeren.rosefilemanager.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.data.NetworkCommonData;

import java.util.ArrayList;

public class RoseWareProvider {
    private static final String URL = "content://com.renmeren.roseware.RoseWareProvider";
    /**
     * Workgroup table, used by the workgroup query, add, edit and delete methods.
     */
    private static String MEDIA_NETWORK_PROVIDER_URL = URL +"/network";
    /**
     * Direct share table, matched in queries by its Ip and Path columns.
     */
    private static String MEDIA_NETWORK_SHARE_PROVIDER_URL = URL + "/network_share";
    /**
     * Sort orders on the provider's _id column; only SORT_ASC is used here.
     */
    public static final String SORT_ASC = "_id ASC";
    public static final String SORT_DESC = "_id DESC";
    public static final String NETWORK_WORKGROUP = "WorkGroup";
    public static final String NETWORK_USERNAME = "UserName";
    public static final String NETWORK_PASSWORD = "Password";
    public static final String NETWORK_IP = "Ip";
    public static final String NETWORK_PATH = "Path";
    public static final String NETWORK_ANONYMOUS = "Anonymous";

    /**
     * Returns every saved direct share as a FileInfo marked as a server directory. The list is
     * empty when the query gives no cursor or no rows.
     */
    public static ArrayList<FileInfo> getAllNetworkDirectSaveGroupInfo(Context context) {
        Uri saveGroupUri = Uri.parse(MEDIA_NETWORK_SHARE_PROVIDER_URL);
        Cursor saveCursor = context.getContentResolver().query(saveGroupUri, null, null, null, null);
        ArrayList<FileInfo> allItems = new ArrayList<>();
        try{
            // The getCount check guards moveToFirst, so the do-while never reads a row from an
            // empty cursor.
            if (saveCursor != null &&  saveCursor.getCount() > 0) {
                saveCursor.moveToFirst();
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a
                    // column, and the finally block still closes the cursor.
                    String workgroup = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_WORKGROUP));
                    String username = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_USERNAME));
                    String password = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_PASSWORD));
                    String ip = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_IP));
                    String path = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_PATH));
                    FileInfo item = new FileInfo();
                    // WorkGroup fills name and UserName fills id, the same mapping
                    // addInsertNetworkDirect uses when writing.
                    item.name = workgroup;
                    item.id = username;
                    item.pw = password;
                    item.ip = ip;
                    item.path = path;
                    item.isServer = true;
                    item.isDir = true;
                    allItems.add(item);
                } while (saveCursor.moveToNext());
            }
        }
        finally {
            if (saveCursor != null)
                saveCursor.close();
        }
        return allItems;
    }

    /**
     * Returns every saved workgroup with its name, user, password and anonymous flag; the IP
     * column is not read back.
     */
    public static ArrayList<NetworkCommonData> getAllNetworkSaveGroupInfo(Context context) {
        Uri saveGroupUri = Uri.parse(MEDIA_NETWORK_PROVIDER_URL);
        Cursor saveCursor = context.getContentResolver().query(saveGroupUri, null, null, null, null);
        ArrayList<NetworkCommonData> allItems = new ArrayList<>();
        boolean anonymous = false;
        try{
            if (saveCursor != null &&  saveCursor.getCount() > 0) {
                saveCursor.moveToFirst();
                do {
                    String workgroup = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_WORKGROUP));
                    String username = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_USERNAME));
                    String password = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_PASSWORD));
                    // Any stored value other than 1 counts as not anonymous.
                    if (saveCursor.getInt(saveCursor.getColumnIndexOrThrow(NETWORK_ANONYMOUS)) == 1)
                        anonymous = true;
                    else
                        anonymous = false;
                    NetworkCommonData item = new NetworkCommonData();
                    item.setName(workgroup);
                    item.setId(username);
                    item.setPassword(password);
                    item.setCheck(anonymous);
                    allItems.add(item);
                } while (saveCursor.moveToNext());
            }
        }
        finally {
            if (saveCursor != null)
                saveCursor.close();
        }
        return allItems;
    }

    /**
     * grp is concatenated into the selection as the column name, so it must be one of the NETWORK_
     * column constants. Rows come in ascending _id order and each one replaces groupInfo, so the
     * result reflects the highest _id: with matches at _id 3 and 7, row 7 is returned. The result
     * is null when nothing matches, and the workgroup name is never set on it.
     */
    public static NetworkCommonData networkGroupInfo(Context context, String grp, String workgroupname) {
        Uri saveGroupUri = Uri.parse(MEDIA_NETWORK_PROVIDER_URL);
        Cursor saveCursor = context.getContentResolver().query(saveGroupUri, null, grp + "=?", new String[]{String.valueOf(workgroupname)}, SORT_ASC);
        NetworkCommonData groupInfo = null;
        boolean anonymous = false;
        if (saveCursor != null) {
            try {
                if (saveCursor.getCount() > 0) {
                    saveCursor.moveToFirst();
                    do {
                        String username = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_USERNAME));
                        String password = saveCursor.getString(saveCursor.getColumnIndexOrThrow(NETWORK_PASSWORD));
                        if (saveCursor.getInt(saveCursor.getColumnIndexOrThrow(NETWORK_ANONYMOUS)) == 1)
                            anonymous = true;
                        else
                            anonymous = false;
                        groupInfo =  new NetworkCommonData();
                        groupInfo.setId(username);
                        groupInfo.setPassword(password);
                        groupInfo.setCheck(anonymous);
                    } while (saveCursor.moveToNext());
                }
            } finally {
                saveCursor.close();
            }
        }

        return groupInfo;
    }

    /**
     * True when at least one share row has the same IP and path as info. String.valueOf turns a
     * null ip or path into the text "null", which is then matched literally.
     */
    public static boolean existNetworkDirectGroupInfo(Context context, FileInfo info) {
        Uri saveGroupUri = Uri.parse(MEDIA_NETWORK_SHARE_PROVIDER_URL);
        Cursor saveCursor = context.getContentResolver().query(saveGroupUri, null,NETWORK_IP +"=? AND " + NETWORK_PATH + "=?", new String[]{String.valueOf(info.ip), String.valueOf(info.path)}, SORT_ASC);
        boolean isExist = false;
        if (saveCursor != null) {
            try {
                if (saveCursor.getCount() > 0) {
                    saveCursor.moveToFirst();
                    // The loop only sets the flag, so any single matching row is enough.
                    do {
                        isExist = true;
                    } while (saveCursor.moveToNext());
                }
            } finally {
                saveCursor.close();
            }
        }
        return isExist;
    }

    /**
     * Writes a direct share row without the Anonymous column. No duplicate check is made here, so
     * a second call with the same IP and path adds another row unless the provider rejects it.
     */
    public static void addInsertNetworkDirect(Context context, FileInfo info) {
        ContentValues values = new ContentValues();
        values.put(NETWORK_WORKGROUP, info.name);
        values.put(NETWORK_USERNAME, info.id);
        values.put(NETWORK_PASSWORD, info.pw);
        values.put(NETWORK_IP, info.ip);
        values.put(NETWORK_PATH, info.path);
        Uri insertUri = Uri.parse(MEDIA_NETWORK_SHARE_PROVIDER_URL);
        context.getContentResolver().insert(insertUri, values);
    }

    /**
     * Adds a workgroup row and stores the boolean as 1 or 0 in Anonymous, the form the query
     * methods compare against 1.
     */
    public static void AddWorkGroup(Context context, String workgroup, String username, String pass, String ip, boolean anonymous) {
        ContentValues values = new ContentValues();
        values.put(NETWORK_WORKGROUP, workgroup);
        values.put(NETWORK_USERNAME, username);
        values.put(NETWORK_PASSWORD, pass);
        values.put(NETWORK_IP, ip);
        if (anonymous)
            values.put(NETWORK_ANONYMOUS, 1);
        else
            values.put(NETWORK_ANONYMOUS, 0);
        Uri insertUri = Uri.parse(MEDIA_NETWORK_PROVIDER_URL);
        context.getContentResolver().insert(insertUri, values);
    }

    /**
     * Updates every row whose WorkGroup equals workgroup. The name therefore cannot be changed
     * through this method, and the IP column keeps its stored value.
     */
    public static void EditWorkGroupInfo(Context context, String workgroup, String username, String pass, boolean anonymous) {
        ContentValues values = new ContentValues();
        values.put(NETWORK_WORKGROUP, workgroup);
        values.put(NETWORK_USERNAME, username);
        values.put(NETWORK_PASSWORD, pass);
        if (anonymous)
            values.put(NETWORK_ANONYMOUS, 1);
        else
            values.put(NETWORK_ANONYMOUS, 0);
        Uri insertUri = Uri.parse(MEDIA_NETWORK_PROVIDER_URL);
        context.getContentResolver().update(insertUri, values,NETWORK_WORKGROUP +"=?", new String[]{workgroup});
    }

    /**
     * Removes all workgroup rows with that name and leaves direct share rows alone.
     */
    public static void DeleteNetworkWorkGroup(Context context, String group) {
        context.getContentResolver().delete(Uri.parse(MEDIA_NETWORK_PROVIDER_URL), NETWORK_WORKGROUP +"=?", new String[]{group});
    }
}
