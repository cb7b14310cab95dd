/*
 * Mutable holder for hardware encoder results; toString prints nvencEnabled and nvencEncodeLimit,
 * not errorLog.
 */
package com.albenex.pss.mediaserver;

import java.util.List;

public class CodecHardwareCapabilities {
	public boolean nvencEnabled;
	public Integer nvencEncodeLimit;
	public List<String> errorLog;

	@Override
	public String toString() {
		return String.format("CodecHardwareCapabilities [nvencEnabled=%s, nvencEncodeLimit=%s]",
				nvencEnabled, nvencEncodeLimit);
	}
}
