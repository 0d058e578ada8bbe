/* Part of the Data Layer stand-in (see Wearable): a data item, its Uri and its map. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
