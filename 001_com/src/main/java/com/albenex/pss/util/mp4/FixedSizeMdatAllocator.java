/*
 * Hands out one fixed MDAT size. setMdatSize may change it only before the size has first been
 * read, and getMdatSize ignores the required size.
 */
package com.albenex.pss.util.mp4;

public class FixedSizeMdatAllocator implements MdatAllocator {
    private boolean readMdatSize;
    private long mdatSize;

    public FixedSizeMdatAllocator(long mdatSize) {
        this.mdatSize = mdatSize;
    }

    public void setMdatSize(long mdatSize) {
        assert !readMdatSize;
        this.mdatSize = mdatSize;
    }

    @Override
    public long getMdatSize(int requiredSize) {
        // Both asserts only run when assertions are enabled. Without them, repeat reads simply
        // return the same size.
        assert !readMdatSize;
        readMdatSize = true;
        return mdatSize;
    }

    @Override
    public boolean useMdatPostFixup() {
        return false;
    }
}
