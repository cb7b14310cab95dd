/*
 * Pairs a key with its argument array. The array is kept by reference, not copied, so a caller who
 * later changes it also changes this object's equality and hash code.
 */
package com.albenex.pss.i18n;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A message key with its MessageFormat arguments; equal when the key and the arguments are.
 */
public class ResourceMessageFormatArgsImpl<K> implements ResourceMessageFormatArgs<K>, Serializable {

	private static final long serialVersionUID = 1L;

	private final K key;
	private final Object[] args;

	public ResourceMessageFormatArgsImpl(K key, Object[] args) {
		this.key = key;
		this.args = args;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public boolean hasArgs() {
		return args != null && args.length > 0;
	}

	@Override
	public Object[] getArgs() {
		return args;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ResourceMessageFormatArgsImpl<?> other = (ResourceMessageFormatArgsImpl<?>) o;
		// deepEquals compares nested arrays by content. A null argument array equals only another
		// null, never an empty array.
		return Objects.equals(key, other.key) && Arrays.deepEquals(args, other.args);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(key) + Arrays.deepHashCode(args);
	}

	@Override
	public String toString() {
		// With null or empty arguments only the key is printed, so the output is "greeting" rather
		// than "greeting[]".
		return hasArgs() ? key + Arrays.toString(args) : String.valueOf(key);
	}
}
