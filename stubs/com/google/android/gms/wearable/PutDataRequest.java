/* Part of the Data Layer stand-in (see Wearable): a data item to put. */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /** The loopback delivers every item at once, urgent or not. */
    public PutDataRequest setUrgent() {
        return this;
    }
}
