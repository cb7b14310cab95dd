/*
 * A growable ring buffer that serves both as a random-access List and as a FIFO Queue. Elements
 * sit in a power-of-two array starting at head and wrapping around, and list index i maps to slot
 * (head + i) & mask. Inserts and removes shift whichever side of the index is shorter, so changes
 * at either end are cheap. poll and peek return null on empty, so remove and element also throw
 * when the element they reach is itself null.
 */
package com.albenex.pss.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Queue;

public class CircularBufferList<T> extends AbstractList<T> implements Queue<T>
{
	private Object[] elements;
	private int head;
	private int size;
	private int mask;

	public CircularBufferList()
	{
		// The capacity must stay a power of two for the mask indexing; 64 gives a mask of 63.
		elements = new Object[64];
		size = 0;
		mask = (elements.length - 1);
	}

	private void increaseCapacity(int requiredSize)
	{
		// Keeps doubling until the required size fits, e.g. from 64 with 200 required, 128 and
		// then 256.
		int newSize = elements.length << 1;

		while (newSize < requiredSize)
		{
			newSize <<= 1;
		}

		Object[] newElements = new Object[newSize];

		if (size > 0)
		{
			// Unrolls the ring so head becomes 0: first the run from head to the end of the array,
			// then the wrapped run from slot 0; with length 64, head 60 and size 10, that is 4 and
			// then 6.
			int firstBitCount = Math.min(size, elements.length - head);

			System.arraycopy(elements, head, newElements, 0, firstBitCount);

			if (firstBitCount < size)
			{
				System.arraycopy(elements, 0, newElements, firstBitCount, size - firstBitCount);
			}
		}

		elements = newElements;
		head = 0;
		mask = newSize - 1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get(int index)
	{
		Objects.checkIndex(index, size);
		return (T)elements[(index + head) & mask];
	}

	@Override
	public void add(int index, T element)
	{
		Objects.checkIndex(index, size + 1);

		if (size == elements.length)
		{
			increaseCapacity(size + 1);
		}

		// When the index is in the front half, head steps back one and the elements before the
		// index shift toward the front; otherwise the later elements shift back one from the end.
		if ((index << 1) < size)
		{
			head = (head - 1) & mask;

			for (int i = 0; i < index; i++)
			{
				elements[(i + head) & mask] = elements[(i + 1 + head) & mask];
			}
		}
		else
		{
			for (int i = size; i > index; i--)
			{
				elements[(i + head) & mask] = elements[(i - 1 + head) & mask];
			}
		}

		size++;
		modCount++;
		elements[(index + head) & mask] = element;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c)
	{
		// Grows once up front, because super.addAll inserts through add(int, T) one element at a
		// time and would otherwise resize repeatedly.
		if (size + c.size() > elements.length)
		{
			increaseCapacity(size + c.size());
		}

		return super.addAll(index, c);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T set(int index, T element)
	{
		Objects.checkIndex(index, size);

		modCount++;
		T result = (T)elements[(index + head) & mask];
		elements[(index + head) & mask] = element;
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T remove(int index)
	{
		Objects.checkIndex(index, size);

		T result = (T)elements[(index + head) & mask];

		// The front half shifts toward the gap and head advances; the back half shifts forward.
		// Either way the vacated slot is nulled so it holds no stale reference.
		if ((index << 1) < size)
		{
			for (int i = index; i > 0; i--)
			{
				elements[(i + head) & mask] = elements[(i - 1 + head) & mask];
			}

			elements[head] = null;
			head = (head + 1) & mask;
		}
		else
		{
			for (int i = index; i < size - 1; i++)
			{
				elements[(i + head) & mask] = elements[(i + 1 + head) & mask];
			}

			elements[(head + size - 1) & mask] = null;
		}

		size--;
		modCount++;

		return result;
	}

	@Override
	public int size()
	{
		return size;
	}

	@Override
	public boolean offer(T e)
	{
		// AbstractList.add(e) appends at index size through add(int, T) and returns true.
		return add(e);
	}

	@Override
	public T remove()
	{
		T result = poll();
		if (result == null)
		{
			throw new NoSuchElementException();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T poll()
	{
		if (size == 0)
		{
			return null;
		}
		T result = (T)elements[head];
		elements[head] = null;
		head = (head + 1) & mask;
		size--;
		modCount++;

		return result;
	}

	@Override
	public T element()
	{
		T result = peek();
		if (result == null)
		{
			throw new NoSuchElementException();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T peek()
	{
		if (size == 0)
		{
			return null;
		}
		return (T)elements[head];
	}
}
