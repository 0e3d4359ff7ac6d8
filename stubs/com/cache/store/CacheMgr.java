// Stand-in for the com.cache.store byte cache: kept in memory for the life of the process.
package com.cache.store;

import java.util.HashMap;
import java.util.Map;

public class CacheMgr {

    private static final Map<String, byte[]> cache = new HashMap<String, byte[]>();

    public static synchronized byte[] read(String key, byte[] defaultValue) {
        byte[] value = cache.get(key);
        return value != null ? value : defaultValue;
    }

    public static synchronized void write(String key, byte[] value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }
}
