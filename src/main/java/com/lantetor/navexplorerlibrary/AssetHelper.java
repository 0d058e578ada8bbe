/*
 * Converts between files and Wearable Data Layer assets in both directions. Sending opens the
 * NavFile's URI read-only and wraps the descriptor in an Asset. Receiving blocks on the Data
 * client for the asset's descriptor, then copies its stream into the NavFile's local file.
 */
package com.lantetor.navexplorerlibrary;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import net.vrallev.android.cat.Cat;

import org.apache.commons.io.FileUtils;

public class AssetHelper {

    public static Asset CreateAssetFromFile(Context context, NavFile file){
        Asset result = null;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getParsedUri(), "r");
            result = Asset.createFromFd(pfd);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null when the URI cannot be opened, so callers must check before sending.
        return result;
    }

    public static void CreateFileFromAsset(Asset asset, Context context, NavFile file){
        File newFile = file.getFile();
        Cat.d("Creating file to "+ newFile.getAbsolutePath());
        try {
            // Tasks.await blocks until the descriptor arrives and throws if called on the main
            // thread; the copy overwrites any existing file at that path.
            FileUtils.copyInputStreamToFile(Tasks.await(Wearable.getDataClient(context).getFdForAsset(asset)).getInputStream(), newFile);
        } catch (ExecutionException | InterruptedException | IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // The failure is not rethrown, so the caller gets no signal beyond the toast.
            Toast.makeText(context, "File transfer failed. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

}
