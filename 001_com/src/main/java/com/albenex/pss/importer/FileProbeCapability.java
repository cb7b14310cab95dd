/*
 * Mutable holder of the probe limits and format support flags passed to file type probing. The
 * no-argument constructor leaves every limit null. Neither constructor sets supportsPng or
 * supportsGif, so both stay false until assigned.
 */
package com.albenex.pss.importer;

public class FileProbeCapability {

	public Integer videoResolutionLimit;
	public Integer videoTranscodeBitRate;
	public boolean supportsPng;
	public boolean supportsGif;
	public Long bmpSizeLimit;
	public Long gifSizeLimit;
	public Integer mdatLimit;

	public FileProbeCapability() {
		this(null, null, null, null, null);
	}
	
	public FileProbeCapability(Integer videoResolutionLimit, Integer videoTranscodeBitRate, Long bmpSizeLimit, Long gifSizeLimit, Integer mdatLimit) {
		this.videoResolutionLimit = videoResolutionLimit;
		this.videoTranscodeBitRate = videoTranscodeBitRate;
		this.bmpSizeLimit = bmpSizeLimit;
		this.gifSizeLimit = gifSizeLimit;
		this.mdatLimit = mdatLimit;
	}

}
