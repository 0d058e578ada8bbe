/* Part of the Data Layer stand-in (see Wearable): the named values of a data item. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public long getLong(String key) {
        Object value = values.get(key);
        // A non-Long value throws here; the library logs and returns 0.
        return value == null ? 0L : (Long) value;
    }

    public Asset getAsset(String key) {
        return (Asset) values.get(key);
    }
}
