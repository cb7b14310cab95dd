/*
 * Puts each MultiList operation under the wrapper's monitor, so each call is atomic with respect
 * to the others made through the same wrapper. A sequence of calls, such as a canBeAddedTo check
 * followed by add, is not atomic as a whole unless the caller also synchronizes on the wrapper.
 */
package com.albenex.pss.util;

import java.util.List;

// a synchronized wrapper around MultiList
public class SynchronizedMultiList<T,C> {
	private final MultiList<T, C> wrappedMultiList;
	
	public SynchronizedMultiList() {
		wrappedMultiList = new MultiList<>();
	}

	private SynchronizedMultiList(MultiList<T,C> wrapped) {
		wrappedMultiList = wrapped;
	}
		
	/**
	 * Wraps the given instance itself. Calls made directly on src do not take this wrapper's lock.
	 */
	public static SynchronizedMultiList<Long, Long> synch(MultiList<Long, Long> src) {
		return new SynchronizedMultiList<Long, Long>(src);
	}

	public synchronized final int valuesSize() {
		return wrappedMultiList.values().size();
	}

	public synchronized final boolean contains(T id, C value) {
		return wrappedMultiList.contains(id, value); 
	}
	
	public synchronized final boolean containsKey(T id) {
		return wrappedMultiList.containsKey(id);
	}
	
	public synchronized final boolean isEmpty() {
		return wrappedMultiList.isEmpty();
	}
	
	public synchronized final void clear() {
		wrappedMultiList.clear();
	}
	
	// whether or not we can be added to 
	public synchronized final boolean canBeAddedTo(int maxSizeBounds) {
		// A size equal to the bound still passes. With a bound of 10 and 10 values it returns
		// true, so one more add gives 11.
		return wrappedMultiList.isEmpty() || wrappedMultiList.values().size() <= maxSizeBounds;
	}
	
	public synchronized final List<C> remove(T id) {
		return wrappedMultiList.remove(id);
	}
	
	public synchronized final boolean remove(T id, C value) {
		return wrappedMultiList.remove(id, value);
	}
	
	public synchronized final boolean add(T id, C key) {
		return wrappedMultiList.add(id, key);
	}
}
