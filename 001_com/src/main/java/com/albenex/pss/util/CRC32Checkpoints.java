/*
 * Keeps up to eight snapshots of a running CRC, each tied to a stream offset and stored in a ring,
 * so a checksum can resume from the nearest earlier checkpoint instead of from offset zero.
 * Snapshots are cloned on the way in and on the way out, so later updates to the caller's CRC and
 * to returned copies never change the cache.
 */
package com.albenex.pss.util;

public class CRC32Checkpoints
{
	
	private static class CachedCRC32
	{
		private long offset;
		private CloneableCRC32 crc;
	}
	
	private static final int NUM_CACHED_CRCS = 8;
	
	/**
	 * The minimum distance between unforced checkpoints, 16000 bytes of offset.
	 */
	private static final long CACHE_OFFSET_MIN_GAP = 16 * 1000;
	
	private CachedCRC32[] cachedOffsets = new CachedCRC32[NUM_CACHED_CRCS];
	
	private int cachedOffsetIndex;	
	
	private long lastCacheOffset = -1;
	
	public CRC32Checkpoints()
	{
		cachedOffsets = new CachedCRC32[NUM_CACHED_CRCS];
		for (int i = 0; i < NUM_CACHED_CRCS; i++)
		{
			cachedOffsets[i] = new CachedCRC32();
		}
	}	
	
	public void checkpoint(CloneableCRC32 crc, long offset, boolean force)
	{
		// Records an offset that moves backward, a forced offset that moves forward, or an
		// unforced offset at least 16000 past the last one; with the last at 20000, an unforced
		// 30000 is skipped and 36000 is kept. A forced offset equal to the last one is skipped.
		if (offset < lastCacheOffset || (force && (offset > lastCacheOffset)) || (!force && (offset >= lastCacheOffset + CACHE_OFFSET_MIN_GAP)))
		{
			cachedOffsets[cachedOffsetIndex].offset = offset;
			cachedOffsets[cachedOffsetIndex].crc = crc.clone();
			// Once all eight slots are used, the oldest is overwritten.
			cachedOffsetIndex = (cachedOffsetIndex + 1) % NUM_CACHED_CRCS;
			lastCacheOffset = offset; 
		}
	}
	
	public long findClosestCachedOffset(long targetOffset)
	{
		// Starting from 0 makes offset 0 the fallback, so a result of 0 means no usable checkpoint
		// exists at or below the target.
		long bestOffset = 0;
		for (int i = 0; i < NUM_CACHED_CRCS; i++)
		{
			if (cachedOffsets[i].offset > bestOffset && cachedOffsets[i].offset <= targetOffset)
			{
				bestOffset = cachedOffsets[i].offset;
			}
		}
		return bestOffset;
	}
	
	public CloneableCRC32 getCachedCrc(long offset)
	{
		for (int i = 0; i < NUM_CACHED_CRCS; i++)
		{
			if (cachedOffsets[i].offset == offset)
			{
				return cachedOffsets[i].crc.clone();
			}
		}
		return null;
	}	
	
	/**
	 * Leaves lastCacheOffset and the ring index as they were, so after clear an unforced
	 * checkpoint is still measured against the previous last offset.
	 */
	public void clear()
	{
		for (int i = 0; i < NUM_CACHED_CRCS; i++)
		{
			cachedOffsets[i].offset = 0;
			cachedOffsets[i].crc = null;
		}		
	}	
}
