package com.albenex.pss.util.mp4;

public interface MdatAllocator {
    /**
     * Find out whether the MDAT size is written as a placeholder and
     * fixed up after the data has been written.
     * @return true to use the postfixup system
     */
    public boolean useMdatPostFixup();

    /**
     * Returns the size to reserve for the next MDAT, which must be at least requiredSize unless
     * the allocator fixes its size in advance.
     */
    public long getMdatSize(int requiredSize);
}
