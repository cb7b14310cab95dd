/*
 * Static helpers that build, compare, combine, filter, group and walk collections. Most methods
 * copy their input into a new ArrayList, HashSet or HashMap and return that. promoteOrInsert,
 * removeFirst and removeIfPresent instead change the collection or map they are given. reverseList
 * and ofType return lazy views that read the source only while being iterated. The Filter
 * callbacks both select and transform items, and grouping sends every item through a Classifier
 * into a MultiSet or MultiList by way of the private group method.
 */
package com.albenex.pss.util;

import com.google.common.util.concurrent.AtomicLongMap;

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
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CollectionUtil
{
	public interface Function<V>
	{
		public void apply(V value);
	}

	/**
	 * The value returned, not the item passed in, is what the filter methods keep, so an
	 * implementation can map items as well as drop them.
	 */
	public interface Filter<T>
	{
		public T filter(T item);	// return null if no match
	}

	public interface Classifier<V, G>
	{
		public G classify(V object);
	}

	/**
	 *
	 * @param l - a list possibly containing duplicates
	 * @return an equivalent list but with duplicates removed.
	 * Algorithm NOT destructive - returns a new collection
	 */
	public static <T> List<T> unique(List<T> l)
	{
		// LinkedHashSet keeps the first occurrence of each equal element in its original order,
		// e.g. [b, a, b, c] gives [b, a, c].
		return new ArrayList<>(new LinkedHashSet<>(l));
	}

	public static boolean isEmpty(Collection<?> c)
	{
		// A null collection counts as empty.
		return c == null || c.isEmpty();
	}

	public static <T> boolean areEqual(List<? extends T> coll1, List<? extends T> coll2, ObjectUtil.Equater<T> equater)
	{
		// Two null lists count as equal, while a single null list counts as unequal.
		if(coll1 == null && coll2 == null)
			return true;
		if(coll1 == null || coll2 == null || coll1.size() != coll2.size())
			return false;
		// Elements are compared pairwise at the same index, so order matters; the loop walks from
		// the last index down to 0.
		for(int c = coll1.size(); --c >= 0;)
		{
			if (!ObjectUtil.areEqual(coll1.get(c), coll2.get(c), equater))
				return false;
		}
		return true;
	}

	public static <T> boolean matches(Collection<? extends T> coll1, Collection<? extends T> coll2)
	{
		// The size check runs before the set comparison, so duplicate counts are not compared: [a,
		// a, b] and [a, b, b] both have size 3 and the same set {a, b}, so they match.
		if(coll1.size() != coll2.size())
		{
			return false;
		}
		Set<T> s1 = new HashSet<>(coll1);	// uses equals
		Set<T> s2 = new HashSet<>(coll2);
		return s1.equals(s2);
	}

	@SuppressWarnings("unchecked")
	public static <T> Set<T> intersection(Collection<? extends T> collection, Collection<?>... collections)
	{
		// The result starts as a copy of the first collection, and each further collection trims
		// it; with no further collections it holds just the distinct elements of the first.
		Set<T> result = new HashSet<>(collection);
		for(Collection<?> col: collections)
		{
			result.retainAll(col);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> Set<T> subtract(Collection<? extends T> collection, Collection<?>... collections)
	{
		// An element is dropped if it appears in any of the other collections.
		Set<T> result = new HashSet<>(collection);
		for(Collection<?> col: collections)
		{
			result.removeAll(col);
		}
		return result;
	}

	@SafeVarargs
	public static <T> Set<T> union(Collection<? extends T> collection, Collection<? extends T>... collections)
	{
		Set<T> result = new HashSet<>(collection);
		for(Collection<? extends T> col: collections)
		{
			result.addAll(col);
		}
		return result;
	}

	@SafeVarargs
	public static <T> ArrayList<T> list(T... values)
	{
		// The list is sized to the argument count up front, so no regrowth happens while filling
		// it.
		ArrayList<T> list = new ArrayList<>(values.length);
		for(T t: values)
		{
			list.add(t);
		}
		return list;
	}

	public static <T> ArrayList<T> singletonListOrNull(T value)
	{
		// A null value gives a null list rather than an empty one, unlike singletonListOrEmpty.
		if (value == null)
			return null;
		ArrayList<T> list = new ArrayList<>(1);
		list.add(value);
		return list;
	}

	public static <T> ArrayList<T> singletonListOrEmpty(T value)
	{
		ArrayList<T> list = new ArrayList<>(1);
		if (value != null)
			list.add(value);
		return list;
	}

	@SafeVarargs
	public static <T> LinkedList<T> linkedList(T... values)
	{
		LinkedList<T> list = new LinkedList<>();
		for(T t: values)
		{
			list.add(t);
		}
		return list;
	}

	@SafeVarargs
	public static <T> ArrayList<T> concat(List<? extends T>... values)
	{
		// The first pass sums the sizes so the result is allocated once; null lists are skipped in
		// both passes.
		int length = 0;
		for(List<? extends T> t: values)
		{
			if (t != null)
				length += t.size();
		}
		ArrayList<T> list = new ArrayList<>(length);
		for(List<? extends T> t: values)
		{
			if (t != null)
				list.addAll(t);
		}
		return list;
	}

    @SafeVarargs
    public static <T> HashSet<T> set(T... values)
    {
        HashSet<T> set = new HashSet<>(values.length);
        for (T t: values)
        {
            set.add(t);
        }
        return set;
    }

	/*
	 * Convenience method to retrieve an instance already in the collection which is equal to test item.
	 *
	 * @return instance in the collection which is equal to test item.
	 *  the same item if item itself found to be present in collection
	 *  else null if no instance found that is equal to the test item
	 *
	 */
	public static <T> T get(Collection<T> collection, T item)
	{
		// Returns the stored instance rather than the probe, which matters when equal objects are
		// distinct instances.
		for(T t: collection)
		{
			if(t.equals(item))
				return t;
		}
		return null;
	}

	/**
	 * Only the first element of each array is kept, e.g. [[x, y], [z]] gives [x, z], so every
	 * array must have at least one element.
	 */
	public static <T> List<T> flatten(Collection<Object[]> collection)
	{
		ArrayList<T> list = new ArrayList<>(collection.size());
		for(Object[] a: collection)
		{
			list.add((T)a[0]);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Class<T> class_, Collection<? extends T> collection)
	{
		// The array is created at the exact size, so toArray fills it in place instead of
		// allocating another.
		T[] array = (T[])Array.newInstance(class_, collection.size());
		return collection.toArray(array);
	}

	public static <T> T[] toArray(T[] prototype, Collection<? extends T> collection)
	{
		// A zero-length copy carries the prototype's runtime component type, so toArray allocates
		// a correctly sized array of that same type.
		T[] array = Arrays.copyOf(prototype, 0);
		return collection.toArray(array);
	}

	public static <T> List<T> promoteOrInsert(List<T> list, T newEntry)
	{
		assert list != null;
		// The first equal occurrence is removed before the entry is put at the front: [a, b, c]
		// with c gives [c, a, b], and an absent d gives [d, a, b, c].
		list.remove(newEntry);
		list.add(0, newEntry);
		return list;
	}

	/*
	 * Searches collection using comparator and returns the "last" value based on that comparator
	 */
	public static <T> T last(Collection<T> collection, Comparator<T> comparator)
	{
		T last = null;
		for(T entry: collection)
		{
			// A candidate replaces the current one only if it compares strictly greater, so among
			// ties the first one met wins; an empty collection gives null.
			if (last != null && comparator.compare(entry, last) <= 0)
				continue;
			last = entry;
		}
		return last;
	}

	public static <T> List<T> filter(Collection<T> collection, Filter<T> filter)
	{
		List<T> result = new ArrayList<>(collection.size());
		for(T t: collection)
		{
			T f = filter.filter(t);
			if(f != null)
				result.add(f);
		}
		return result;
	}

	public static <T> Collection<T> filter(Filter<T> filter, Collection<T> collection)
	{
		return filter(collection, filter);	// convenience with a different parameter order
	}

	public static <T> T[] filterArray(T[] array, Filter<T> filter)
	{
		// The input array serves as the prototype, so the result keeps its component type.
		return toArray(array, filter(Arrays.asList(array), filter));
	}

	public static <K,V> Map<K, V> filterMap(Map<K,V> map, Filter<Entry<K,V>> filter)
	{
		Map<K, V> result = new HashMap<>(map.size());
		for(Entry<K,V> e: filter(map.entrySet(), filter))
		{
			if(e != null)
				result.put(e.getKey(), e.getValue());
		}
		return result;
	}

	public static <K,V> Map<K, V> filterMap(Filter<Entry<K,V>> filter, Map<K,V> map)
	{
		return filterMap(map, filter);	// convenience with a different parameter order
	}

	public static <K, V> MultiSet<K, V> groupS(Classifier<V, K> classifier, Collection<V> c)
	{
		return group(new MultiSet<K, V>(), classifier, c);
	}

	public static <K, V> MultiList<K, V> groupL(Classifier<V, K> classifier, Collection<V> c)
	{
		return group(new MultiList<K, V>(), classifier, c);
	}

	public static <K, V> Iterable<Entry<K, Set<V>>> groupsS(Classifier<V, K> classifier, Collection<V> c)
	{
		return groupS(classifier, c).groups();
	}

	public static <K, V> Iterable<Entry<K, List<V>>> groupsL(Classifier<V, K> classifier, Collection<V> c)
	{
		return groupL(classifier, c).groups();
	}

	/**
	 * Each item is added under the key its classifier returns; the type parameter R lets groupS
	 * and groupL get back their concrete collection type.
	 */
	private static <K, V, R extends MultiCollection<K, V, ? extends Collection<V>>> R group(R result, Classifier<V, K> classifier, Collection<V> c)
	{
		for(V v: c)
		{
			result.add(classifier.classify(v), v);
		}
		return result;
	}

	public static <T> Iterable<T> reverseList(final List<T> list)
	{
		// Each call to iterator() starts a fresh walk from the end, so the Iterable can be
		// iterated more than once.
		return new Iterable<T>()
		{
			@Override
			public Iterator<T> iterator()
			{
				return CollectionUtil.reverseListIterator(list);
			}
		};
	}

	private static <T> Iterator<T> reverseListIterator(final List<T> list)
	{
		return new Iterator<T>()
		{
			// Starting the list iterator at size() puts it after the last element, so hasPrevious
			// and previous walk the list backwards, and remove deletes from the underlying list.
			ListIterator<T> it = list.listIterator(list.size());

			@Override
			public boolean hasNext()
			{
				return it.hasPrevious();
			}

			@Override
			public T next()
			{
				return it.previous();
			}

			@Override
			public void remove()
			{
				it.remove();
			}

		};
	}

	/*
	 * Apply function to all items in collection/list
	 *
	 */
	public static <V> void apply(Function<V> f, Iterable<? extends V> c)
	{
		for(V v: c)
		{
			f.apply(v);
		}
	}

	public static <A, B extends A> Iterable<B> ofType(Iterable<A> srcIterable, final Class<B> cls)
	{
		// Iteration runs one match ahead: nextItem holds the next element of type cls, or null
		// once the source is exhausted. Because isInstance is false for null, null elements are
		// skipped and never end the walk early. Calling next() past the end returns null rather
		// than throwing.
		return () -> new Iterator<>()
        {
            private Iterator<A> src = srcIterable.iterator();
            private B nextItem;

            {
                // The initializer looks ahead at creation, so hasNext is correct before the first
                // call to next.
                findNext();
            }

            private void findNext()
            {
                while(src.hasNext())
                {
                    A l = src.next();
                    if(cls.isInstance(l))
                    {
						nextItem = (B)l;
						return;
                    }
                }
				nextItem = null;
            }

            @Override
            public boolean hasNext()
            {
                return nextItem != null;
            }

            @Override
            public B next()
            {
                B result = nextItem;
                findNext();
                return result;
            }
        };
	}

    public static <K, V> void removeIfPresent(Map<K, V> map, K key, Consumer<V> consumer)
    {
        // The containsKey check means the consumer runs only for a present key, and it receives
        // null if that key maps to null.
        if (map.containsKey(key))
            consumer.accept(map.remove(key));
    }

    public static <T> AtomicLongMap<T> merge(AtomicLongMap<T> m1, AtomicLongMap<T> m2)
    {
        // The counts from m2 are summed into a copy of m1, e.g. {a=2, b=1} and {a=3, c=4} give
        // {a=5, b=1, c=4}; neither input is modified.
        Map<T, Long> result = new HashMap<>(m1.asMap());
        m2.asMap().forEach((k, v) -> result.merge(k, v, Long::sum));
        return AtomicLongMap.create(result);
    }

    public static <T> T removeFirst(Collection<T> c, Predicate<T> p)
    {
        // Only the first match is removed, through the iterator; the method returns null if
        // nothing matches.
        Iterator<T> it = c.iterator();
        while (it.hasNext())
        {
            T el = it.next();
            if (p.test(el))
            {
                it.remove();
                return el;
            }
        }
        return null;
    }

}
