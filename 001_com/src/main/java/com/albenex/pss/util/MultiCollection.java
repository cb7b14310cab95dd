package com.albenex.pss.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MultiCollection<K, V, C extends Collection<V>> implements Iterable<Map.Entry<K, V>>, Serializable
{
	/*
	 * Provide a map of *something* mapping to a collection of *another thing*, e.g. dog -> [Fido, Bunty, Snowy], abc -> [def, ghi, jkl]
	 * Provides the same kind of utility as Google Guava's Multimap.
	 * This has only been partially implemented.
	 */
	private static final long serialVersionUID = 709703879181763882L;

	private HashMap<K, C> map;

	protected abstract C newCollection();
	protected abstract C newCollection(Collection<? extends V> values);
	protected abstract C emptyCollection();

	public MultiCollection()
	{
		// Default constructor, just instantiate empty HashMap
		map = new HashMap<K, C>();
	}

	/**
	 * The copy constructor runs each group through put, so every key gets its own new collection
	 * from newCollection and the copy does not share groups with the source.
	 */
	public MultiCollection(MultiCollection<K, V, C> multiCollection)
	{
		// Copy constructor
		this();
		for(Map.Entry<K, C> e : multiCollection.map.entrySet())
		{
			this.put(e.getKey(), e.getValue());
		}
	}

	/** Returns the current gathered collection for this key-- an empty collection, if this multicollection does not contain this key. */
	public C get(K key)
	{
		// A missing key gives emptyCollection, which need not accept add, so callers should add
		// through this class and not through the returned group.
		C ret = map.get(key);
		if(ret == null)
			return emptyCollection();
		return ret;
	}

	public int numValuesForKey(K key)
	{
		C c = map.get(key);
		if(c == null)
			return 0;
		return c.size();
	}

	public boolean contains(K key, V value)
	{
		C c = map.get(key);
		if(c == null)
			return false;
		return c.contains(value);
	}

	public boolean containsKey(K key)
	{
		// Goes through get, so a key mapped to an empty group (for example after put with no
		// values) counts as absent.
		return !get(key).isEmpty();
	}

	/** Adds this value to the multicollection, which (if it doesn't already exist) is keyed on this key. Returns the result of the underlying collection's <code>add</code>. */
	public boolean add(K key, V value)
	{
		C c = map.get(key);
		if(c == null)
		{
			c = newCollection();
			map.put(key, c);
		}
		return c.add(value);
	}

	/** Adds these values to the multicollection, which (if it doesn't already exist) is keyed on this key. */
	public void addAll(K key, Collection<? extends V> values)
	{
		C c = map.get(key);
		if(c == null)
		{
			// For a new key the group is built from the values in one step, so an empty values
			// list still creates the key with an empty group.
			c = newCollection(values);
			map.put(key, c);
		}
		else
		{
			c.addAll(values);
		}
	}

	/** Adds the contents of the given multicollection to this one. */
	public void addAll(MultiCollection<K, V, ? extends Collection<V>> source)
	{
		for(Map.Entry<K, V> entry : source)
		{
			this.add(entry.getKey(), entry.getValue());
		}
	}

	/** Replace the values in the multicollection for a given key. */
	public void put(K key, Collection<? extends V> values)
	{
		// Always stores a new collection, so later changes to values do not reach this map.
		map.put(key, newCollection(values));
	}

	/** Remove the key, and its values, from the multicollection. */
	public C remove(K key)
	{
		C ret = map.remove(key);
		if(ret == null)
			return emptyCollection();
		return ret;
	}

	/** Remove the value from the multicollection, for the given key. */
	public boolean remove(K key, V value)
	{
		boolean ret = false;
		C c = map.get(key);
		if(c != null)
		{
			if(c.remove(value))
				ret = true;
			// Drops the key once its last value is gone, which keeps groups non-empty after
			// single-value removal.
			if(c.isEmpty())
			{
				map.remove(key);
			}
		}
		return ret;
	}

	/** Empties the multicollection. */
	public void clear()
	{
		map.clear();
	}

	/** True or false based on whether there are no contents in this multicollection. */
	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	/** Inline iterable for the keyset */
	public Set<K> keySet()
	{
		return map.keySet();
	}

	/**
	 * Walks every value across all groups in map order and skips empty groups, so hasNext is just
	 * a check that colIt is non-null.
	 */
	private class ValueIterator implements Iterator<V>
	{
		Iterator<C> valIt;
		Iterator<V> colIt;
		// Iterator that produced the last returned value
		Iterator<V> lastIt;

		private ValueIterator()
		{
			valIt = map.values().iterator();
			while(valIt.hasNext())
			{
				colIt = valIt.next().iterator();
				if(colIt.hasNext())
				{
					return;
				}
			}
			colIt = null;
		}

		@Override
		public void remove()
		{
			// Removes through the iterator of the group that gave the last value; an emptied group
			// stays in the map.
			lastIt.remove();
		}

		@Override
		public boolean hasNext()
		{
			return colIt != null;
		}

		@Override
		public V next()
		{
			V ret = colIt.next();
			lastIt = colIt;
			// Moves ahead to the next non-empty group straight away, so colIt is null exactly when
			// no values remain.
			while(!colIt.hasNext())
			{
				if(valIt.hasNext())
					colIt = valIt.next().iterator();
				else
				{
					colIt = null;
					break;
				}
			}
			return ret;
		}
	}

	public Collection<V> values()
	{
		return new Collection<V>()
		{
			@Override
			public int size()
			{
				// Sums every group on each call, so the cost grows with the number of keys.
				int size = 0;
				for(Iterator<C> it = map.values().iterator(); it.hasNext();)
				{
					C c = it.next();
					size += c.size();
				}

				return size;
			}

			@Override
			public void clear()
			{
				map.clear();
			}

			@Override
			public boolean isEmpty()
			{
				// True only when there are no keys; a key holding an empty group makes this false
				// even when size is 0.
				return map.isEmpty();
			}

			@Override
			public Object[] toArray()
			{
				Object[] ret = new Object[size()];
				fillArray(ret);
				return ret;
			}

			@Override
			public boolean add(V o)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean contains(Object o)
			{
				for(Iterator<C> it = map.values().iterator(); it.hasNext();)
				{
					C c = it.next();
					if(c.contains(o))
						return true;
				}
				return false;
			}

			@Override
			public boolean remove(Object o)
			{
				for(Iterator<C> it = map.values().iterator(); it.hasNext();)
				{
					C c = it.next();
					// Removes at most one match, from the first group in map order that holds it.
					if(c.remove(o))
						return true;
				}
				return false;
			}

			@Override
			public boolean addAll(Collection<? extends V> c)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean containsAll(Collection<?> c)
			{
				if(c.isEmpty())
					return true; // Empty means there's nothing not contained.

				// Here is the magic- O(c*m) + O(v)
				HashSet<?> toFind = new HashSet<Object>(c); // this is NOT ideal. Consider providing parallel method that accepts in individually
				for(Iterator<C> it = map.values().iterator(); it.hasNext();)
				{
					C cv = it.next();
					//Now, for each collection, remove any value contained from toFind.
					if(toFind.removeAll(cv))
					{
						if(toFind.isEmpty())
						{
							return true;
						}
					}
				}

				return false;
			}

			@Override
			public boolean removeAll(Collection<?> c)
			{
				boolean ret = false;
				for(Iterator<C> it = map.values().iterator(); it.hasNext();)
				{
					C cv = it.next();
					if(cv.removeAll(c))
						ret = true;
				}
				return ret;
			}

			@Override
			public boolean retainAll(Collection<?> c)
			{
				boolean ret = false;
				for(Iterator<C> it = map.values().iterator(); it.hasNext();)
				{
					C cv = it.next();
					if(cv.retainAll(c))
						ret = true;
				}
				return ret;
			}

			@Override
			public Iterator<V> iterator()
			{
				return new ValueIterator();
			}

			@Override
			public <T> T[] toArray(T[] array)
			{
				int size = size();
				if(array.length < size)
					array = (T[])Array.newInstance(array.getClass().getComponentType(), size);
				fillArray(array);
				return array;
			}

			private void fillArray(Object[] ret)
			{
				int pos = 0;
				for(Iterator<C> it = map.values().iterator(); it.hasNext();)
				{
					C c = it.next();
					for(Iterator<V> i = c.iterator(); i.hasNext();)
						ret[pos++] = i.next();
				}
				// As Collection.toArray requires, the slot right after the last value is set to
				// null when the array is longer than the contents.
				if(pos < ret.length)
					ret[pos] = null;
			}
		};
	}

	/**
	 * Returns itself as the entry, so each returned entry is changed by the next call to next;
	 * copy the key and value to keep them.
	 */
	private class FlatEntryIterator implements Iterator<Map.Entry<K, V>>, Map.Entry<K, V>
	{
		Iterator<Map.Entry<K, C>> valIt;
		Iterator<V> colIt;
		Map.Entry<K, C> valItEntry;
		K key;
		V value;
		// Iterator that produced the last returned value
		Iterator<V> lastIt;

		private FlatEntryIterator()
		{
			valIt = map.entrySet().iterator();
			while(valIt.hasNext())
			{
				valItEntry = valIt.next();
				colIt = valItEntry.getValue().iterator();
				if(colIt.hasNext())
				{
					return;
				}
			}
			colIt = null;
		}

		@Override
		public void remove()
		{
			lastIt.remove();
		}

		@Override
		public boolean hasNext()
		{
			return colIt != null;
		}

		@Override
		public Map.Entry<K, V> next()
		{
			// The key is read before advancing, because the loop below may move valItEntry on to a
			// later group.
			key = valItEntry.getKey();
			value = colIt.next();
			lastIt = colIt;
			while(!colIt.hasNext())
			{
				if (valIt.hasNext()) {
					valItEntry = valIt.next();
					colIt = valItEntry.getValue().iterator();
				} else {
					colIt = null;
					break;
				}
			}
			return this;
		}

		@Override
		public K getKey()
		{
			return key;
		}

		@Override
		public V getValue()
		{
			return value;
		}

		@Override
		public V setValue(V value)
		{
			throw new UnsupportedOperationException();
		}
	}

	/** Iterate over this multicollection, with no regard to grouping. */
	public Iterator<Map.Entry<K, V>> flatEntryIterator()
	{
		return new FlatEntryIterator();
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator()
	{
		return flatEntryIterator();
	}

	/** Iterate over the groups, on a key-by-key basis. */
	public Iterator<Map.Entry<K, C>> groupIterator()
	{
		// Gives the live groups, so changes through these entries reach the map directly.
		return map.entrySet().iterator();
	}

	public Iterable<Map.Entry<K, C>> groups()
	{
		return new Iterable<Map.Entry<K, C>>()
		{
			@Override
			public Iterator<Map.Entry<K, C>> iterator()
			{
				return groupIterator();
			}
		};
	}
}
