// Stand-in for Unity Ads' MetaData, a mediated ad network: values set on one MetaData take effect for the
// SDK only when committed.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> entries = new HashMap<>();

    public MetaData(Context context) { }

    public boolean set(String key, Object value) {
        entries.put(key, value);
        return true;
    }

    public void commit() { committed.putAll(entries); }

    public static Object getCommitted(String key) { return committed.get(key); }
}
