/* Part of the Data Layer stand-in (see Wearable): an asset carries its bytes. */
package com.google.android.gms.wearable;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    /** Reads the whole file behind the descriptor, then closes it. */
    public static Asset createFromFd(ParcelFileDescriptor fd) {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new Asset(IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the asset's file", e);
        }
    }
}
