package com.albenex.pss.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Objects;

public class ObjectUtil
{
    /**
     * Decides whether two non-null values are equal, where equals() is not the wanted test.
     */
    public interface Equater<T>
    {
        /**
         * Only ever called with two non-null values, since areEqual settles nulls first.
         */
        boolean areEqual(T o1, T o2);
    }

    /**
     * Null-safe equality; two nulls are equal, and arrays are compared element by element.
     */
    public static boolean areEqual(Object o1, Object o2)
    {
        // deepEquals recurses into arrays, e.g. two int[] {1, 2} are equal where equals() would
        // say false.
        return Objects.deepEquals(o1, o2);
    }

    /**
     * Two nulls are equal, a null and a non-null are not; otherwise the equater decides.
     */
    public static <T> boolean areEqual(T o1, T o2, Equater<T> equater)
    {
        if (o1 == null || o2 == null)
            return o1 == o2;
        return equater.areEqual(o1, o2);
    }

    /**
     * A hash of all the values, matching areEqual on each of them.
     */
    public static int hashCode(Object... values)
    {
        // Treats the values as one array, so the order matters and arrays inside are hashed by
        // content, consistent with areEqual.
        return Arrays.deepHashCode(values);
    }

    /**
     * Null-safe ordering, null first; the result is always -1, 0 or 1.
     */
    public static <T extends Comparable<? super T>> int compare(T o1, T o2)
    {
        if (o1 == null || o2 == null)
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        // signum folds results such as -7 or 42 down to -1 or 1.
        return Integer.signum(o1.compareTo(o2));
    }

    /**
     * A null flag counts as false.
     */
    public static boolean isTrue(Boolean b)
    {
        return b != null && b;
    }

    /**
     * TRUE for true and null for false or null, so that a false flag is left out of JSON.
     */
    public static Boolean trueOrNull(Boolean b)
    {
        return isTrue(b) ? Boolean.TRUE : null;
    }

    /**
     * The first value that is not null, or null if all are.
     */
    @SafeVarargs
    public static <T> T orElse(T... values)
    {
        // With no arguments, the loop finds nothing and the result is null.
        for (T v : values) {
            if (v != null)
                return v;
        }
        return null;
    }

    /**
     * A deep copy made by serialising and deserialising the object; null stays null. The object
     * and everything it holds must be Serializable.
     */
    @SuppressWarnings("unchecked")
    public static <T> T serialisedCopy(T object)
    {
        if (object == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The object stream must be closed, and so flushed, before its bytes are read back.
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(object);
            }
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return (T) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Both checked failures are wrapped, e.g. a field that is not Serializable gives
            // NotSerializableException, an IOException.
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), e);
        }
    }
}
