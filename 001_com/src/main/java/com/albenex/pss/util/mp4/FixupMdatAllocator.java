package com.albenex.pss.util.mp4;

/**
 * Strategy which writes a placeholder MDAT size to be fixed up once the real size
 * is known, falling back to another allocator when fixup is not supported.
 */
public class FixupMdatAllocator implements MdatAllocator {
    /**
     * 1<<40; placeholder MDAT size written before the real size is fixed up.
     */
    private static final long PLACEHOLDER_LENGTH = 1L<<40;
        
    private MdatAllocator backupAllocator;
    private boolean fixupSupported;

    /**
     * Fixup starts off disabled here until setFixupSupported is called; the no-argument form has
     * no backup, so it must not have fixup turned off.
     */
    public FixupMdatAllocator(MdatAllocator backupAllocator) {
        this.backupAllocator = backupAllocator;
    }

    public FixupMdatAllocator() {
        this.fixupSupported = true;
    }

    public void setFixupSupported(boolean fixupSupported) {
        this.fixupSupported = fixupSupported;
    }

    @Override
    public boolean useMdatPostFixup() {
        return fixupSupported;
    }

    @Override
    public long getMdatSize(int requiredSize) {
        return fixupSupported ? PLACEHOLDER_LENGTH
                              : backupAllocator.getMdatSize(requiredSize);
    }
}
