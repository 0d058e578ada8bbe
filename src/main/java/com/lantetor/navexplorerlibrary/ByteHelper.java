/*
 * Encodes and decodes the byte messages exchanged about files: directory listings, paths, rename
 * requests and raw file contents. A listing is each entry's name followed by a '1' or '0'
 * directory flag and a '?' terminator, which BytesToBluetoothFiles splits back into BluetoothFile
 * objects under a given directory. Rename requests join old and new names with '!'. Both encoding
 * and decoding use the platform default charset.
 */
package com.lantetor.navexplorerlibrary;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

import org.apache.commons.io.IOUtils;

public class ByteHelper {

    public static byte[] DirectoryToBytes(Context context, NavFile dir){
        //turn directory listing into bytes: name + "1"/"0" (directory flag), entries separated by "?"
        ArrayList<NavFile> files = NavFiles.fetchList(context, dir);

        StringBuilder message = new StringBuilder();
        for(NavFile file: files){
            message.append(file.getName());
            message.append(file.isDirectory() ? "1" : "0");
            // A folder "docs" and a file "a.txt" encode as "docs1?a.txt0?".
            message.append("?");
        }
        Cat.d("Sending directory string " + message.toString());

        return message.toString().getBytes();

    }

    public static byte[] FileToBytes(File file, Context context){
        byte[] data = null;
        try{
            InputStream is = context.getContentResolver().openInputStream(Uri.fromFile(file));
            if(is != null){
                try {
                    data = IOUtils.toByteArray(is);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                }

            }
        } catch (FileNotFoundException | OutOfMemoryError e){
            e.printStackTrace();
        }



        // Null when the file cannot be opened, reading fails, or the contents do not fit in
        // memory.
        return data;
    }

    //turn bytes into ArrayList<BluetoothFile>
    public static ArrayList<BluetoothFile> BytesToBluetoothFiles(byte[] data, String directory){
        ArrayList<BluetoothFile> files = new ArrayList<>();
        if(data.length > 0) {
            String message = BytesToString(data);
            String[] rawList = message.split("\\?");
            for (String file : rawList) {
                // Skips empty pieces, which would otherwise make the substring below fail.
                if (file.length() > 0) {
                    // The last character is the flag, so "docs1" gives name "docs" marked as a
                    // directory.
                    String filename = file.substring(0, file.length() - 1);
                    boolean isDirectory = file.substring(file.length() - 1).equals("1");
                    files.add(new BluetoothFile(filename, directory, isDirectory));
                }
            }
        }
        return files;
    }

    //turn BluetoothFile into bytes
    public static byte[] BluetoothFileToBytes(BluetoothFile file){
        // Sends the full path of the entry, directory then name, joined by a slash.
        return (file.getDirectory() + "/" + file.getName()).getBytes();
    }

    //turn bytes into string
    public static String BytesToString(byte[] data){
        return new String(data);
    }

    //turn strings for renaming file into bytes
    public static byte[] RenameToBytes(String oldname, String newname){
        return (oldname + "!" + newname).getBytes();
    }

    //turn those bytes back into strings
    public static String[] BytesToRename(byte[] bytes){
        String rename = BytesToString(bytes);
        // Splits at the first '!', so "a!b" gives old "a" and new "b"; input with no '!' makes
        // substring throw.
        int breakpoint = rename.indexOf("!");
        String oldname = rename.substring(0, breakpoint);
        String newname = rename.substring(breakpoint + 1);
        return new String[] {oldname, newname};
    }

}
