/*
 * Null-tolerant emptiness checks for collections and maps, plus an in-place filter that cuts a map
 * down to given keys and reports through its boolean whether every removal worked.
 */
package com.talriza.wifiplay.utils;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class CollectionUtils {
    /**
     * Removes, through the entry-set iterator, each entry whose key equals none of retainKeys;
     * with retainKeys null or empty the map is emptied. Returns false as soon as a removal does
     * not shrink size by exactly one or anything throws (a null retain key, an unmodifiable map),
     * leaving the map possibly part-filtered.
     */
    public static boolean retainKeys(Map map, Object... retainKeys) {
        try {
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry) iterator.next();
                Object key = e.getKey();
                boolean contains = false;

                if (retainKeys != null && retainKeys.length > 0) {
                    for (Object retainKey : retainKeys) {
                        if (retainKey.equals(key)) {
                            contains = true;
                            break;
                        }
                    }
                }

                if (!contains) {
                    int beforeCount = map.size();
                    iterator.remove();
                    int afterCount = map.size();
                    int keysRemovedCount = beforeCount - afterCount;
                    if (keysRemovedCount != 1) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNotEmpty(@Nullable Collection coll) {
        return !isEmpty(coll);
    }

    public static boolean isEmpty(@Nullable Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(@Nullable Map map) {
        return map == null || map.isEmpty();
    }
}
