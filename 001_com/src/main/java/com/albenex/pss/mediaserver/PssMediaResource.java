/*
 * Mutable record of one media resource within a session, filled in by PssMediaSession.add and read
 * when a request completes.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;

public class PssMediaResource extends MediaResource  {

	public String name;
	public String mgroupid;
	public AnnotationConfig annotation;
	public String syntheticBurninFormat;
	public MediaResourceDto.WatermarkInfo watermark;
	public VideoDownloaderProtection videoDownloaderProtection;
	/**
	 * Set once the watermark suppression audit has run for this resource.
	 */
	public boolean suppressedWatermark;

	public PssMediaResource(String name, String mgroupid) {
		this.name = name;
		this.mgroupid = mgroupid;
	}
}
