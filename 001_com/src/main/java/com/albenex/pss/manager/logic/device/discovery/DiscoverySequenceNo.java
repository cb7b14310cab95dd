package com.albenex.pss.manager.logic.device.discovery;

import com.albenex.pss.util.Log;

public class DiscoverySequenceNo {
	private static final Log LOG = Log.makeLog();
	private int bootId; // >= 1 except for sequenceNo is null or non-compliant
	private int seq; // >= 1
	private long rcvTime; // helps us resolve (bootId,seq) pair from discovery packet vs device status/info
	
	private DiscoverySequenceNo(int bootId, int seq, long rcvTime) {
		this.bootId = bootId;
		this.seq = seq;
		this.rcvTime = rcvTime;
	}
	
	public static DiscoverySequenceNo get(Integer bootId, Integer seq, String from, long rcvTime) {
		if (bootId == null && seq == null) {
			// Returning null makes isUpToDate treat the next packet as fresh, because a null
			// previous value always passes.
			return null; // device can ignore, treats as "always useful".
		}
		if (bootId == null) {
			LOG.error("Received seq %s without bootId from %s", seq, from);
			return null;
		}
		if (seq == null) { // weird case - why send?
			LOG.error("Received bootId %s without seq from %s", bootId, from);
			return null;
		}
		return new DiscoverySequenceNo(bootId, seq, rcvTime);
	}

	public boolean isUpToDate(DiscoverySequenceNo prev, long timeoutMs) {
		if (prev == null) {
			return true;
		}
		long diffMs = rcvTime - prev.rcvTime;
		// If bootId's are the same, new sequence number (SN) should differ by +ve delta to be "fresher",
		// OR it might differ by -ve delta if we missed stuff (pkt loss, or because of new device pairing).
		// If SN differs by -ve delta, and time interval since last discovery is > N seconds, store it.
		if (bootId == prev.bootId) {
			// An equal sequence number counts as current, so a repeated packet is accepted.
			if (seq - prev.seq >= 0) { 
				return true;
			}
			// Older sequence numbers are accepted only after the timeout, for example 10000 ms
			// apart with a 5000 ms timeout.
			if (diffMs > timeoutMs) {
				return true;
			}
			return false;
		}
		// If bootId's are different, but are +1/0 modulo 2^31 then new bootId isn't stale.
		if (bootId == prev.nextBootId()) {
			return true;
		}
		// If new bootId isn't incremented +1 of previous, then device had a BOOT_PERSIST reset,
		// or old device was replaced by new one.  So only use if its radically newer than expected.
		if (diffMs > timeoutMs) {
			return true;
		}
		LOG.error("Unexpected change of bootId from %s to %s after %smS. Persistent store lost on device?", prev.bootId, bootId, diffMs);
		return false;
	}

	/**
	 * Skips zero on overflow. After Integer.MAX_VALUE the sum wraps to MIN_VALUE, which is not 0,
	 * so only -1 + 1 is remapped to 1.
	 */
	private int nextBootId() {
		int nextBootId = bootId + 1;
		if (nextBootId == 0) {
			nextBootId = 1;
		}
		return nextBootId;
	}

}
