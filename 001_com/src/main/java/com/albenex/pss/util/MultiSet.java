/*
 * Backs each key with a HashSet, so adding a value already stored under that key returns false and
 * changes nothing; order within a key is unspecified.
 */
package com.albenex.pss.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MultiSet<K, V> extends MultiCollection<K,V,Set<V>>
{
	private static final long serialVersionUID = 1124388457397326147L;

	public MultiSet()
	{
		super();
	}

	public MultiSet(MultiSet<K,V> clonee)
	{
		// Copy constructor
		super(clonee);
	}

	@Override
	protected Set<V> newCollection()
	{
		return new HashSet<>();
	}

	@Override
	protected Set<V> newCollection(Collection<? extends V> values)
	{
		return new HashSet<>(values);
	}

	@Override
	protected Set<V> emptyCollection()
	{
		// Immutable, so adding to the result of get for an absent key throws.
		return Collections.emptySet();
	}
}
