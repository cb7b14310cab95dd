/*
 * Backs each key with an ArrayList, so values keep insertion order and may repeat; a key with no
 * values reads as an immutable empty list.
 */
package com.albenex.pss.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides a <code>MultiCollection</code> that is implemented with <code>List</code>s.
 */
public class MultiList<K, V> extends MultiCollection<K,V,List<V>>
{
	private static final long serialVersionUID = 7775556844318012419L;

	public MultiList()
	{
		super();
	}

	public MultiList(MultiList<K,V> clonee)
	{
		// Copy constructor
		super(clonee);
	}

	@Override
	protected List<V> newCollection()
	{
		return new ArrayList<V>();		
	}

	@Override
	protected List<V> newCollection(Collection<? extends V> values)
	{
		// Copies the given values, so the caller's collection and the stored list stay independent
		// after put or addAll.
		return new ArrayList<V>(values);
	}

	@Override
	protected List<V> emptyCollection()
	{
		// Immutable, so a caller that adds to what get returns for an absent key gets an
		// UnsupportedOperationException.
		return Collections.emptyList();
	}
}
