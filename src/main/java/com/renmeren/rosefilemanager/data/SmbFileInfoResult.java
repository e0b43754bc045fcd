/*
 * Wraps a list of FileInfo so it can be written to and rebuilt from an Android Parcel, with
 * CREATOR reading the list back through FileInfo's own CREATOR.
 */
package com.renmeren.rosefilemanager.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmeren.rosefilemanager.common.FileInfo;

import java.util.ArrayList;

public class SmbFileInfoResult implements Parcelable {
    public ArrayList<FileInfo> fileInfoArr;

    /**
     * Reads the typed list in the same form writeToParcel writes it, so any field added here must
     * be written and read in the same order.
     */
    protected SmbFileInfoResult(Parcel in) {
        fileInfoArr = in.createTypedArrayList(FileInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fileInfoArr);
    }

    @Override
    public int describeContents() {
        // Zero tells the Parcelable contract that the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<SmbFileInfoResult> CREATOR = new Creator<SmbFileInfoResult>() {
        @Override
        public SmbFileInfoResult createFromParcel(Parcel in) {
            return new SmbFileInfoResult(in);
        }

        @Override
        public SmbFileInfoResult[] newArray(int size) {
            return new SmbFileInfoResult[size];
        }
    };
}
