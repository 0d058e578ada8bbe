/*
 * A Parcelable record for one entry of a remote listing: its name, the directory holding it and a
 * directory flag. The Parcel constructor must read the three fields in exactly the order
 * writeToParcel writes them, with the boolean carried as int 1 or 0. getParentDir derives the
 * enclosing path from the directory string alone.
 */
package com.lantetor.navexplorerlibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothFile implements Parcelable {

    public static final Creator<BluetoothFile> CREATOR = new Creator<BluetoothFile>() {
        public BluetoothFile createFromParcel(Parcel in) {
            return new BluetoothFile(in);
        }

        public BluetoothFile[] newArray(int size) {
            return new BluetoothFile[size];
        }
    };
    private String name;
    private String directory;
    private boolean isDirectory;

    public BluetoothFile(String name, String directory, boolean isDirectory){
        this.name = name;
        this.directory = directory;
        this.isDirectory = isDirectory;
    }

    private BluetoothFile(Parcel in) {
        this.name = in.readString();
        this.directory = in.readString();
        // Any value other than 1 reads back as false.
        this.isDirectory = in.readInt() == 1;
    }

    public String getName(){
        return this.name;
    }

    public String getDirectory(){
        return this.directory;
    }

    public boolean isDirectory(){
        return this.isDirectory;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(this.name);
        dest.writeString(this.directory);
        dest.writeInt(this.isDirectory ? 1 : 0);
    }

    public int describeContents(){
        return 0;
    }

    /**
     * Cuts at the last slash, so "a/b/c" gives "a/b"; a directory with no slash, such as "root",
     * gives null.
     */
    public String getParentDir(){
        String parentDir = null;
        if(directory.contains("/")){
            parentDir = directory.substring(0, directory.lastIndexOf("/"));
        }

        return parentDir;
    }

}
