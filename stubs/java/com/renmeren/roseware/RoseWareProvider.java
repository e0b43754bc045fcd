/*
 * Stand-in for the RoseWare content provider, which is another app on the device (authority
 * com.renmeren.roseware.RoseWareProvider). It keeps the saved servers (table network) and the
 * saved direct shares (table network_share) in SQLite.
 */
package com.renmeren.roseware;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class RoseWareProvider extends ContentProvider {
    public static final String AUTHORITY = "com.renmeren.roseware.RoseWareProvider";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "roseware.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE network (_id INTEGER PRIMARY KEY AUTOINCREMENT, WorkGroup TEXT,"
                        + " UserName TEXT, Password TEXT, Ip TEXT, Anonymous INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE network_share (_id INTEGER PRIMARY KEY AUTOINCREMENT, WorkGroup TEXT,"
                        + " UserName TEXT, Password TEXT, Ip TEXT, Path TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table is the URI's last segment: network or network_share. */
    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!"network".equals(table) && !"network_share".equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
