/*
 * Keeps elements in comparator order by sorting on demand. Adds only append and clear a sorted
 * flag, and each read that depends on position (get, indexOf, iteration, subList, toArray) first
 * calls ensureSorted to sort once. Operations that ignore order, such as contains, size and
 * removal by object, use the backing list as it stands. Positional inserts and set throw, because
 * a later sort would move the element away from the given index.
 */
package com.albenex.pss.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

// a list that is sorted lazily on ordered access - note there's no synchronization here
public class SortedList<E> implements List<E> {

	private Comparator<E> comparator;
	private ArrayList<E> list;
	/**
	 * Is true only while the list is in comparator order. An add sets it to false, and
	 * ensureSorted or clear sets it back to true.
	 */
	private boolean sorted;
	
	public SortedList(Comparator<E> comparator) {
		this.comparator = comparator;
		list = new ArrayList<>();
		sorted = true;
	}
	
	// binary search for an element using the comparator; the element found may be a different one
	// from that which compares equals in the list
	public int indexOfComparable(E e) {
		ensureSorted();
		// A binary search needs the sorted order ensured just above. Its negative insertion point
		// is turned into -1, so a caller cannot tell where a missing element would go.
		int index = Collections.<E>binarySearch(list, e, comparator);
		if (index >= 0)
			return index;
		return -1;		
	}
	
	public boolean containsComparable(E e) {
		return indexOfComparable(e) != -1;
	}

	@Override
	public boolean add(E e) {
		list.add(e);
		// Appending and deferring the sort makes a run of adds cost one sort at the next ordered
		// read, not one sort per add.
		sorted = false;
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		list.addAll(c);
		sorted = false;
		return true;
	}

	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException("Cannot insert into a sorted list - use the add method");
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException("Cannot insert into a sorted list - use the add methods");
	}

	@Override
	public void clear() {
		list.clear();
		// An empty list is in order, so the flag can be set without sorting.
		sorted = true;
	}

	@Override
	public boolean contains(Object o) {
		// This is a linear equals search that does not depend on order, so it needs no sort.
		return list.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return list.containsAll(c);
	}

	@Override
	public E get(int index) {
		ensureSorted();
		return list.get(index);
	}

	@Override
	public int indexOf(Object o) {
		ensureSorted();
		// Sorting first makes the returned index agree with get(index).
		return list.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		ensureSorted();
		return list.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		ensureSorted();
		return list.lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		ensureSorted();
		return list.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		ensureSorted();
		return list.listIterator(index);
	}

	@Override
	public boolean remove(Object o) {
		// Taking out an element leaves the rest in their relative order, so the flag stays as it
		// was.
		return list.remove(o);
	}

	@Override
	public E remove(int index) {
		// Sorting first makes the index refer to the sorted position that get uses.
		ensureSorted();
		return list.remove(index);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return list.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return list.retainAll(c);
	}

	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException("Can't use set on a sorted list - use remove and add instead");
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		ensureSorted();
		return list.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		ensureSorted();
		return list.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		ensureSorted();
		return list.toArray(a);
	}
	
	private void ensureSorted() {
		if (sorted == false) {
			sorted = true;
			// Collections.sort is stable, so elements the comparator finds equal keep the order in
			// which they were added.
			Collections.sort(list, comparator);
		}
	}



}
