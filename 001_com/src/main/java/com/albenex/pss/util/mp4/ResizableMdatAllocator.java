package com.albenex.pss.util.mp4;

/**
 * Allocator that returns an externally set mdat size, without post-writing
 * fixup.
 * 
 */
public class ResizableMdatAllocator implements MdatAllocator {

	private long mdatSize;

	public void setMdatSize(long desiredSize) {
		this.mdatSize = desiredSize;
	}
	
	@Override
	public boolean useMdatPostFixup() {
		return false;
	}

	@Override
	public long getMdatSize(int desiredSize) {
		// The requested size is ignored; the value from setMdatSize is returned, and 0 if it was
		// never set.
		return mdatSize;
	}

}
