/*
 * Static helpers that copy, combine, search and filter collections, with small callback
 * interfaces. Set operations return new HashSets, so element order is lost, while unique keeps
 * first-seen order. A Filter returns the element to keep, possibly replaced, or null to drop it.
 * filter builds the list that filterArray and filterMap then convert. Only promoteOrInsert, and
 * remove on a reverseList iterator, change a caller's list.
 */
package com.albenex.pss.discovery.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

    /**
     * The LinkedHashSet drops later duplicates but keeps first-seen order, so [b, a, b, c] gives
     * [b, a, c].
     */
    public static <T> List<T> unique(List<T> l) {
        return new ArrayList<T>(new LinkedHashSet<T>(l));
    }

    /**
     * After the size check the distinct elements are compared as sets, so counts of repeated
     * elements are not compared: [a, a, b] and [a, b, b] match.
     */
    public static <T> boolean matches(Collection<? extends T> coll1, Collection<? extends T> coll2) {
        if (coll1.size() != coll2.size())
            return false;
        return new HashSet<T>(coll1).equals(new HashSet<T>(coll2));
    }

    /**
     * Keeps only elements found in every further collection; with none given the result is just
     * the distinct elements of the first.
     */
    public static <T> Set<T> intersection(Collection<? extends T> collection,
            Collection<?>... collections) {
        Set<T> result = new HashSet<T>(collection);
        for (Collection<?> col : collections) {
            result.retainAll(col);
        }
        return result;
    }

    public static <T> Set<T> subtract(Collection<? extends T> collection,
            Collection<?>... collections) {
        Set<T> result = new HashSet<T>(collection);
        for (Collection<?> col : collections) {
            result.removeAll(col);
        }
        return result;
    }

    @SafeVarargs
    public static <T> ArrayList<T> list(T... values) {
        ArrayList<T> list = new ArrayList<T>(values.length);
        for (T t : values) {
            list.add(t);
        }
        return list;
    }

    public static <T> ArrayList<T> singletonListOrNull(T value) {
        if (value == null)
            return null;
        ArrayList<T> list = new ArrayList<T>(1);
        list.add(value);
        return list;
    }

    @SafeVarargs
    public static <T> LinkedList<T> linkedList(T... values) {
        LinkedList<T> list = new LinkedList<T>();
        for (T t : values) {
            list.add(t);
        }
        return list;
    }

    /**
     * Null lists are skipped in both passes; the first pass sums sizes so the result is allocated
     * once, e.g. sizes 2, null and 3 give capacity 5.
     */
    @SafeVarargs
    public static <T> ArrayList<T> concat(List<? extends T>... values) {
        int length = 0;
        for (List<? extends T> t : values) {
            if (t != null)
                length += t.size();
        }
        ArrayList<T> list = new ArrayList<T>(length);
        for (List<? extends T> t : values) {
            if (t != null)
                list.addAll(t);
        }
        return list;
    }

    @SafeVarargs
    public static <T> HashSet<T> set(T... values) {
        HashSet<T> set = new HashSet<T>(values.length);
        for (T t : values) {
            set.add(t);
        }
        return set;
    }

    /**
     * Returns the stored instance equal to item, not item itself, or null when none matches; the
     * scan is linear.
     */
    public static <T> T get(Collection<T> collection, T item) {
        for (T t : collection) {
            if (t.equals(item)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Keeps element 0 of each array; the cast is unchecked, so a wrong element type fails only
     * where the caller reads the element.
     */
    public static <T> List<T> flatten(Collection<Object[]> collection) {
        ArrayList<T> list = new ArrayList<T>(collection.size());
        for (Object[] a : collection) {
            @SuppressWarnings("unchecked")
            T t = (T) a[0];
            list.add(t);
        }
        return list;
    }

    /* toArray variation that uses the actual class type rather than the reference */
    public static <T> T[] toArray(Class<T> clazz, Collection<? extends T> collection) {
        // Sized exactly, so Collection.toArray fills this array, whose runtime component type is
        // clazz, instead of allocating another.
        @SuppressWarnings("unchecked")
        T[] array = (T[]) Array.newInstance(clazz, collection.size());
        return collection.toArray(array);
    }

    public static <T> T[] toArray(T[] prototype, Collection<? extends T> collection) {
        // A zero-length copy carries the prototype's runtime component type; toArray then
        // allocates a correctly sized array of that type.
        T[] array = Arrays.copyOf(prototype, 0);
        return collection.toArray(array);
    }

    public interface Classifier<V, G> {
        G classify(V value);
    }

    public interface Filter<T> {
        T filter(T value);
    }

    /**
     * Removes the first element equal to newEntry, if present, then inserts newEntry at index 0;
     * the list itself is changed and returned, so it must be modifiable.
     */
    public static <T> List<T> promoteOrInsert(List<T> list, T newEntry) {
        assert (list != null);
        list.remove(newEntry);
        list.add(0, newEntry);
        return list;
    }

    /*
     * Return the last or latest version of the element in the collection according to the
     * comparator
     */
    public static <T> T last(Collection<T> collection, Comparator<T> comparator) {
        // Only a strictly greater comparison replaces the current pick, so ties keep the earlier
        // element; an empty collection gives null.
        T last = null;
        for (T entry : collection) {
            if (last == null || comparator.compare(entry, last) > 0)
                last = entry;
        }
        return last;
    }

    public static <T> List<T> filter(Collection<T> collection, CollectionUtil.Filter<T> filter) {
        // The filter's return value, not the original element, is stored; null results are
        // dropped.
        List<T> result = new ArrayList<T>(collection.size());
        for (T t : collection) {
            t = filter.filter(t);
            if (t != null)
                result.add(t);
        }
        return result;
    }

    public static <T> Collection<T> filter(final CollectionUtil.Filter<T> filter,
            Collection<T> collection) {
        return filter(collection, filter);
    }

    public static <T> T[] filterArray(T[] array, CollectionUtil.Filter<T> filter) {
        return toArray(array, filter(Arrays.asList(array), filter));
    }

    public static <K, V> Map<K, V> filterMap(Map<K, V> map,
            CollectionUtil.Filter<Map.Entry<K, V>> filter) {
        Map<K, V> result = new HashMap<K, V>(map.size());
        // Null results are already dropped by filter; key and value come from whatever entry the
        // filter returned.
        for (Map.Entry<K, V> e : filter(map.entrySet(), filter)) {
            if (e != null) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    public static <K, V> Map<K, V> filterMap(final CollectionUtil.Filter<Map.Entry<K, V>> filter,
            Map<K, V> map) {
        return filterMap(map, filter);
    }

    /**
     * Each iterator() call starts a fresh iterator at the end of the live list, so the Iterable
     * can be looped over repeatedly.
     */
    public static <T> Iterable<T> reverseList(final List<T> list) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return CollectionUtil.reverseListIterator(list);
            }
        };
    }

    private static <T> Iterator<T> reverseListIterator(final List<T> list) {
        return new Iterator<T>() {
            // listIterator(size) starts after the last element, so previous() walks back to index
            // 0.
            ListIterator<T> it = list.listIterator(list.size());

            @Override
            public boolean hasNext() {
                return it.hasPrevious();
            }

            @Override
            public T next() {
                return it.previous();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    public interface Function<V> {
        void apply(V arg);
    }

    public static <V> void apply(Function<V> f, Iterable<? extends V> c) {
        for (V v : c) {
            f.apply(v);
        }
    }

}
