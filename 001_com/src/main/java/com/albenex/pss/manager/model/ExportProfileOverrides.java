/*
 * Each setting is boxed so that null can mean not set; only includeConvertedFootage starts with a
 * value, true.
 */
package com.albenex.pss.manager.model;

public class ExportProfileOverrides {

	public Boolean includeTitlePages;
	public Boolean includeOverlay;
	public Boolean includeWatermark;
	public Boolean includeOriginalFootage;
	public Boolean includeConvertedFootage = true;
	public Boolean includeConfidentialMetadata;

	public Boolean ntscDvd;

	public Boolean simulatedExport;
	public Long[] selectedClipIds;
	public Boolean includeGpsMetadata;
}
