/*
 * Extends the JDK CRC32 checksum with a public clone(), so the state of a running checksum can be
 * copied.
 */
package com.albenex.pss.util;

import java.util.zip.CRC32;

public class CloneableCRC32 extends CRC32 implements Cloneable {

    @Override
    public CloneableCRC32 clone() {
        try {
            return (CloneableCRC32) super.clone();
        } catch (CloneNotSupportedException x) {
            // Implementing Cloneable means super.clone() should not throw here, so an unchecked
            // Error is thrown instead.
            throw new Error("Failed to clone CloneableCRC32");
        }
    }

}
