package com.albenex.pss.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to the list of values put under it, in the order they were put.
 */
public class ListMap<K, V>
{
    /**
     * LinkedHashMap makes keySet iterate keys in the order each was first put.
     */
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    /** Adds the value to the key's list. */
    public void put(K key, V value)
    {
        // A key's list is created on its first put, so a key never maps to an empty list.
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** The key's values, or null if none were put. */
    public List<V> get(K key)
    {
        return map.get(key);
    }

    public Set<K> keySet()
    {
        return map.keySet();
    }
}
