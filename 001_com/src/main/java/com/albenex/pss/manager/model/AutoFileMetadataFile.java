/*
 * Settings for automatically writing a metadata file next to a file: an on/off flag, a file suffix
 * and a template. The nested user type stores the object as JSON in one column. equals compares
 * all three fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class AutoFileMetadataFile implements Serializable {
	private static final long serialVersionUID = 7161252086911492179L;

	public boolean enableAutoFileMetadataFile;
	public String metadataFileSuffix;
	public String fileMetadataTemplate;

	/**
	 * The public no-argument constructor and public fields leave the JSON mapper free to build and
	 * fill instances.
	 */
	public AutoFileMetadataFile() {}

	public AutoFileMetadataFile(final boolean enableAutoFileMetadataFile, final String metadataFileSuffix, final String fileMetadataTemplate) {
		this.enableAutoFileMetadataFile = enableAutoFileMetadataFile;
		this.metadataFileSuffix = metadataFileSuffix;
		this.fileMetadataTemplate = fileMetadataTemplate;
	}

	public static class AutoFetchMetadataFileUserType extends JsonUserType<AutoFileMetadataFile> {

		public AutoFetchMetadataFileUserType() {
			super(AutoFileMetadataFile.class);
		}
	}

	public static AutoFileMetadataFile getDefault() {
		final AutoFileMetadataFile onb = new AutoFileMetadataFile();
		// Only the flag is set here; the suffix and template stay null.
		onb.enableAutoFileMetadataFile = false;
		return onb;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AutoFileMetadataFile that = (AutoFileMetadataFile) o;
		// StringUtil.areEqual is used for the string comparisons, so two null suffixes or
		// templates count as equal.
		return enableAutoFileMetadataFile == that.enableAutoFileMetadataFile && StringUtil.areEqual(metadataFileSuffix, that.metadataFileSuffix) && StringUtil.areEqual(fileMetadataTemplate, that.fileMetadataTemplate);
	}

}
