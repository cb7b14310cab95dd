package com.albenex.pss.util.mp4;

/**
 * Hands out the estimate on the first request only; later requests get just their required size.
 */
public class EstimatedSizeMdatAllocator implements MdatAllocator {
    private long estimatedMdatSize;

    public EstimatedSizeMdatAllocator(long size) {
        this.estimatedMdatSize = size;
    }

    @Override
    public long getMdatSize(int requiredSize) {
        long expectedSize = this.estimatedMdatSize;
        // Cleared so the estimate is used up by a single MDAT.
        this.estimatedMdatSize = 0;
        return Math.max(expectedSize, requiredSize);
    }

    @Override
    public boolean useMdatPostFixup() {
        return false;
    }

    /** 
     * Reduces the possible remaining MDAT size by subtracting {@code reduceBy}. If it would
     * be reduced below zero then it will be reduced to exactly zero.
     * @param reduceBy the non-negative value to reduce by
     */
    public void reduceExpectedMdatSize(long reduceBy) {
        // For example an estimate of 100 reduced by 150 becomes 0, not -50.
        this.estimatedMdatSize = Math.max(0, this.estimatedMdatSize - reduceBy);
    }
}
