/*
 * Checks static helpers of ObjectUtil and ArrayUtil with literal inputs: null-safe equality,
 * hashing and ordering, Boolean flags, first-non-null fallbacks, deep copies made by
 * serialisation, and array merge, removal, join and char/byte conversion. No state is shared
 * between the tests.
 */
package com.albenex.pss.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectUtilTest {

    /**
     * Settings must be Serializable so serialisedCopy can copy it, and its mutable list lets the
     * test see whether the copy shares objects with the source.
     */
    static class Settings implements Serializable {
        private static final long serialVersionUID = 1L;
        List<String> names = new ArrayList<>();
    }

    @Test
    void equalityIsNullSafeAndDeepForArrays() {
        assertTrue(ObjectUtil.areEqual(null, null));
        assertFalse(ObjectUtil.areEqual(null, "a"));
        assertTrue(ObjectUtil.areEqual(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
        assertEquals(ObjectUtil.hashCode("a", new int[] { 1 }), ObjectUtil.hashCode("a", new int[] { 1 }));
        // Two nulls count as equal without asking the comparator, even one that always answers
        // false. One null counts as unequal, even when the comparator always answers true.
        assertTrue(ObjectUtil.areEqual(null, null, (a, b) -> false));
        assertFalse(ObjectUtil.areEqual("a", null, (a, b) -> true));
        assertTrue(ObjectUtil.areEqual("a", "A", String::equalsIgnoreCase));
    }

    @Test
    void compareGivesExactlyMinusOneZeroOrOneWithNullFirst() {
        // The result is cut down to its sign: String.compareTo would give 'a' - 'z' = -25 here,
        // but the test expects -1.
        assertEquals(-1, ObjectUtil.compare("a", "zzz"));
        assertEquals(1, ObjectUtil.compare(100L, 3L));
        assertEquals(0, ObjectUtil.compare(null, null));
        // null sorts before any value and equals only null.
        assertEquals(-1, ObjectUtil.compare(null, "a"));
        assertEquals(1, ObjectUtil.compare("a", null));
    }

    @Test
    void flagsAndFallbacks() {
        assertFalse(ObjectUtil.isTrue(null));
        assertNull(ObjectUtil.trueOrNull(false));
        // an unset flag of a DTO (a custom field's isTimestamp) counts as false
        assertNull(ObjectUtil.trueOrNull(null));
        assertEquals(Boolean.TRUE, ObjectUtil.trueOrNull(true));
        // The first non-null argument wins, so "c" is never reached, and an argument list of only
        // null gives null.
        assertEquals("b", ObjectUtil.orElse(null, "b", "c"));
        assertNull(ObjectUtil.orElse((String) null));
    }

    @Test
    void serialisedCopyIsDeep() {
        Settings s = new Settings();
        s.names.add("x");
        Settings copy = ObjectUtil.serialisedCopy(s);
        // The copy's list is a different object, and adding "y" to it leaves the source list as
        // ["x"].
        assertNotSame(s.names, copy.names);
        copy.names.add("y");
        assertEquals(List.of("x"), s.names);
        assertNull(ObjectUtil.serialisedCopy(null));
    }

    @Test
    void arraysMergeRemoveAndConvert() {
        // Order is kept and the "b" found in both inputs appears once.
        String[] merged = ArrayUtil.merge(new String[] { "a", "b" }, new String[] { "b", "c" });
        assertArrayEquals(new String[] { "a", "b", "c" }, merged);
        // Every listed element is removed, so the duplicate "b" in the removal list does no harm.
        assertArrayEquals(new String[] { "a", "c" }, ArrayUtil.removeAll(new String[] { "a", "b", "c" }, new String[] { "b", "b" }));
        String[] same = { "a" };
        // assertEquals on arrays compares identity, so with a null removal list the same array
        // instance must come back.
        assertEquals(same, ArrayUtil.removeAll(same, null));

        char[] secret = { 'p', '\u00e9', 'x' };
        // ISO-8859-1 encodes U+00E9 as the single byte 0xE9, so three chars give three bytes, and
        // decoding with the same charset restores the chars.
        byte[] bytes = ArrayUtil.toByteArray(secret, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertArrayEquals(new byte[] { 'p', (byte) 0xe9, 'x' }, bytes);
        assertArrayEquals(secret, ArrayUtil.toCharArray(bytes, java.nio.charset.StandardCharsets.ISO_8859_1));
        // The empty middle array adds nothing, so 1 + 0 + 2 bytes give a 3-byte result.
        assertArrayEquals(new byte[] { 1, 2, 3 }, ArrayUtil.join(new byte[] { 1 }, new byte[0], new byte[] { 2, 3 }));
        assertTrue(ArrayUtil.containsRef(new Object[] { Thread.State.NEW }, Thread.State.NEW));
    }
}
