/*
 * Holds one entry shown or passed around by the file manager: display strings, location and
 * connection strings, and flags that mark the kind of entry. It can be created empty, copied from
 * another instance, or built from a path. It travels between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must stay in the same field order.
 */
package com.renmeren.rosefilemanager.common;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {
    /**
     * Every string field starts empty, but a Parcel round trip restores whatever was written,
     * including null.
     */
    public String duration = "";
    public String artist = "";
    public String name = "";
    public String path = "";
    public String ext = "";
    public String ip = "";
    public String id = "";
    public String pw = "";
    public String smbParamPath = "";
    public String rcloneServe = "";
    public String thumbnail = "";
    public String albumKey = "";
    public boolean isUp = false;
    public boolean isDir = false;
    public boolean isFile = false;
    public boolean isServer = false;
    public boolean isCloud = false;
    public boolean isShare = false;

    /**
     * The selection flag is exposed through isSelected and setSelected and is kept by both copying
     * and parceling.
     */
    public boolean isSelect = false;

    public FileInfo(){

    }

    public boolean isSelected() {
        return isSelect;
    }

    public void setSelected(boolean selected) {
        isSelect = selected;
    }

    /**
     * Copies field by field; the copy shares no changeable state because strings are immutable and
     * the flags are primitives.
     */
    public FileInfo(FileInfo fileInfo){
        this.duration = fileInfo.duration;
        this.artist = fileInfo.artist;
        this.name = fileInfo.name;
        this.path = fileInfo.path;
        this.ext = fileInfo.ext;
        this.ip = fileInfo.ip;
        this.id = fileInfo.id;
        this.pw = fileInfo.pw;
        this.smbParamPath = fileInfo.smbParamPath;

        this.rcloneServe = fileInfo.rcloneServe;

        this.thumbnail = fileInfo.thumbnail;
        this.albumKey = fileInfo.albumKey;

        this.isUp = fileInfo.isUp;
        this.isDir = fileInfo.isDir;
        this.isFile = fileInfo.isFile;
        this.isServer = fileInfo.isServer;
        this.isCloud = fileInfo.isCloud;
        this.isShare = fileInfo.isShare;

        this.isSelect = fileInfo.isSelect;

    }


    /**
     * Marks the entry as both a file and a server entry; every other flag stays false.
     */
    public FileInfo(String path){
        this.path = path;
        this.isFile = true;
        this.isServer = true;
    }




    /**
     * Reads twelve strings and then seven bytes, in exactly the order writeToParcel writes them;
     * any reordering shifts values into the wrong fields.
     */
    protected FileInfo(Parcel in) {
        duration = in.readString();
        artist = in.readString();
        name = in.readString();
        path = in.readString();
        ext = in.readString();
        ip = in.readString();
        id = in.readString();
        pw = in.readString();
        smbParamPath = in.readString();
        rcloneServe = in.readString();
        thumbnail = in.readString();
        albumKey = in.readString();

        // Each flag is stored as one byte, and any nonzero byte reads back as true.
        this.isUp = in.readByte() != 0;
        this.isDir = in.readByte() != 0;
        this.isFile = in.readByte() != 0;
        this.isServer = in.readByte() != 0;;
        this.isCloud = in.readByte() != 0;
        this.isShare = in.readByte() != 0;
        this.isSelect = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(duration);
        dest.writeString(artist);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(ext);
        dest.writeString(ip);
        dest.writeString(id);
        dest.writeString(pw);
        dest.writeString(smbParamPath);
        dest.writeString(rcloneServe);
        dest.writeString(thumbnail);
        dest.writeString(albumKey);
        dest.writeByte((byte)(isUp?1:0));
        dest.writeByte((byte)(isDir?1:0));
        dest.writeByte((byte)(isFile?1:0));
        dest.writeByte((byte)(isServer?1:0));
        dest.writeByte((byte)(isCloud?1:0));
        dest.writeByte((byte)(isShare?1:0));
        dest.writeByte((byte)(isSelect?1:0));
    }
}
