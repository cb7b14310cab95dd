package com.albenex.pss.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ArrayUtil
{
    /**
     * True if the array holds this very object (compared with ==, as for enum constants).
     */
    public static <T> boolean containsRef(T[] array, T item)
    {
        // A null array throws NullPointerException. A null item matches a null element.
        for (T t : array) {
            if (t == item)
                return true;
        }
        return false;
    }

    public static boolean contains(long[] array, long value)
    {
        for (long v : array) {
            if (v == value)
                return true;
        }
        return false;
    }

    public static Long[] toObjectArray(long[] array)
    {
        // Each value is boxed. An empty array gives an empty result.
        Long[] result = new Long[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = array[i];
        return result;
    }

    /**
     * Decodes the bytes without making a String of them, so a secret can be wiped afterwards.
     */
    public static char[] toCharArray(byte[] bytes, Charset charset)
    {
        if (bytes == null)
            return null;
        // decode replaces malformed bytes with the replacement character instead of throwing.
        CharBuffer cb = charset.decode(ByteBuffer.wrap(bytes));
        // The buffer's array may be longer than the decoded text, so only up to limit is copied.
        // The buffer is then zeroed so the secret remains only in result.
        char[] result = Arrays.copyOf(cb.array(), cb.limit());
        Arrays.fill(cb.array(), '\0');
        return result;
    }

    /**
     * Encodes the characters without making a String of them, so a secret can be wiped afterwards.
     */
    public static byte[] toByteArray(char[] chars, Charset charset)
    {
        if (chars == null)
            return null;
        // encode replaces characters the charset cannot map instead of throwing.
        ByteBuffer bb = charset.encode(CharBuffer.wrap(chars));
        // Same as toCharArray: copy up to limit, then zero the buffer's array.
        byte[] result = Arrays.copyOf(bb.array(), bb.limit());
        Arrays.fill(bb.array(), (byte) 0);
        return result;
    }

    /**
     * The arrays one after another in one array.
     */
    public static byte[] join(byte[]... arrays)
    {
        int length = 0;
        // A null among the arrays throws NullPointerException.
        for (byte[] a : arrays)
            length += a.length;
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }

    /**
     * A shallow copy; null stays null.
     */
    public static <T> T[] copy(T[] array)
    {
        return array == null ? null : array.clone();
    }

    /**
     * The elements of a followed by those of b that a lacks, without duplicates, in order.
     */
    public static <T> T[] merge(T[] a, T[] b)
    {
        // Duplicates are found with equals and hashCode, so repeats within a are dropped as well.
        Set<T> result = new LinkedHashSet<>(Arrays.asList(a));
        result.addAll(Arrays.asList(b));
        // A zero-length copy of a gives the result a's runtime element type, so the caller's T[]
        // cast holds.
        return result.toArray(Arrays.copyOf(a, 0));
    }

    /**
     * The elements of array that are not in remove, in order; a null remove removes nothing.
     */
    public static <T> T[] removeAll(T[] array, T[] remove)
    {
        // The same array comes back, not a copy, when nothing is to be removed.
        if (remove == null || remove.length == 0)
            return array;
        Set<T> removeSet = new HashSet<>(Arrays.asList(remove));
        // copyOf makes an n-length array of array's runtime type, which the stream fills in; its
        // copied contents are all overwritten.
        return Arrays.stream(array).filter(t -> !removeSet.contains(t)).toArray(n -> Arrays.copyOf(array, n));
    }
}
