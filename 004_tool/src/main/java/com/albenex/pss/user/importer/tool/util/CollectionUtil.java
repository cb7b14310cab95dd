/*
 * Null-safe emptiness and equality checks for collections and maps, with equality handed to
 * Commons Collections when both arguments exist.
 */
package com.albenex.pss.user.importer.tool.util;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class CollectionUtil {

    private CollectionUtil() {
    }

    public static <T> boolean isListNullOrEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <K, V> boolean isMapNullOrEmpty(Map<K, V> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean areCollectionsEqual(Collection<?> collection1, Collection<?> collection2) {
        if (collection1 != null && collection2 != null) {
            // isEqualCollection compares element counts and ignores order. Two nulls count as
            // equal, while one null against one non-null is unequal.
            return CollectionUtils.isEqualCollection(collection1, collection2);
        } else {
            return collection1 == null && collection2 == null;
        }
    }
}
