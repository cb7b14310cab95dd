/*
 * Synchronized map whose values are held only weakly, so an entry vanishes once its value has been
 * garbage collected. Each value is wrapped in a Ref that records its key and is registered with
 * gcQueue. Every get, remove and put first drains that queue and removes the entries whose Ref was
 * cleared. All public methods lock on the map instance.
 */
package com.albenex.pss.manager.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ConcurrentWeakValueHashMap<K, V> {

    /**
     * The key is kept so that a cleared reference can be traced back to its entry. It is set to
     * null on explicit removal to mark the Ref as already handled.
     */
    private static class Ref<K, V> extends WeakReference<V> {
        K key;

        Ref(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    private HashMap<K, Ref<K, V>> map = new HashMap<>();
    private ReferenceQueue<V> gcQueue = new ReferenceQueue<V>();

    public synchronized V get(K key) {
        purgeStaleValues();
        Ref<K, V> ref = map.get(key);
        return (ref != null) ? ref.get() : null;
    }

    public synchronized void remove(K key) {
        purgeStaleValues();
        Ref<K, V> ref = map.get(key);
        if (ref != null) {
            // Clearing the key makes purgeStaleValues skip this Ref if it is queued later.
            ref.key = null;
        }
        map.remove(key);
    }

    public synchronized void put(K key, V value) {
        // The old Ref is detached first, so the later collection of the replaced value cannot
        // remove the new entry.
        remove(key);
        map.put(key, new Ref<>(key, value, gcQueue));
    }

    /**
     * get and put run under the same lock, so the check and the store form one atomic step for
     * other threads. Returns the existing value if it is still reachable; otherwise it stores
     * newValueIfMissing and returns it.
     */
    public synchronized V getOrPutIfMissing(K key, V newValueIfMissing) {
        V value = get(key);
        if (value == null) {
            value = newValueIfMissing;
            put(key, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private void purgeStaleValues() {
        Ref<K, V> ref;
        while ((ref = (Ref) gcQueue.poll()) != null) {
            if (ref.key == null) {
                /* Already purged
                 */
                continue;
            }

            // This identity check matters because if the key was put again, the map now holds a
            // newer Ref. The entry is removed only when the queued Ref is still the one mapped to
            // that key.
            if (map.get(ref.key) == ref) {
                /* Purge
                 */
                map.remove(ref.key);
            }
        }
    }

}
