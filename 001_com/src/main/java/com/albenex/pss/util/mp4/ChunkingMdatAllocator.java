package com.albenex.pss.util.mp4;

/**
 * Strategy for chunking up large MDATs into smaller chunks, each one
 * half as large again as the previous one.
 */
public class ChunkingMdatAllocator implements MdatAllocator {
    private long size = 5_000_000L;

    @Override
    public long getMdatSize(int requiredSize) {
        // Each call hands out the current size and grows the next by half: 5,000,000 then
        // 7,500,000 then 11,250,000.
        long size = this.size;
        this.size = this.size * 3 >> 1;
        // A single oversized request is still met without changing the growth sequence.
        return Math.max(size, requiredSize);
    }

    @Override
    public boolean useMdatPostFixup() {
        return false;
    }
}
