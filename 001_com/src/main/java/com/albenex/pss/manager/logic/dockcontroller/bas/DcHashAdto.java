/*
 * Holds a data type, a hash string and a size as public fields, and toString prints all three
 * after the class name.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

public class DcHashAdto {
    public DataType type;

    public String hash;

    public long size;

    /**
     * Only subclasses and code in the same package can call this empty constructor; other callers
     * must pass all three values.
     */
    protected DcHashAdto() {

    }

    public DcHashAdto(DataType type, String hash, long size) {
        this.type = type;
        this.hash = hash;
        this.size = size;
    }

    @Override
    public String toString() {
        return String.format("%s: type %s, hash %s, size %s", getClass().getName(), type, hash, size);
    }
}
