/*
 * Describes how an exported file is named and whether a metadata file with a templated name and
 * content goes with it. The nested user type lets Hibernate persist a template through
 * JsonUserType. The copy constructor and equals both cover all six fields, so a field added later
 * must be added to both.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class ExportProfileTemplate implements Serializable {

	private static final long serialVersionUID = -8040065873631960502L;

	/**
	 * Binds the generic JsonUserType to this class; Hibernate needs the public no-argument
	 * constructor.
	 */
	public static class ExportProfileTemplateUserType extends JsonUserType<ExportProfileTemplate> {

		public ExportProfileTemplateUserType() {
			super(ExportProfileTemplate.class);
		}
	}

	public boolean useTemplateForFilename;

	public String filenameTemplate;

	public boolean addMetadataFile;

	public String metadataFilenameTemplate;

	public String metadataContentTemplate;

	public boolean includeVideoTranscription;

	public ExportProfileTemplate() {
	}

	public ExportProfileTemplate(boolean addMetadataFile) {
		this.addMetadataFile = addMetadataFile;
	}

	/**
	 * A null source leaves every field at its default, false or null.
	 */
	public ExportProfileTemplate(ExportProfileTemplate copy) {
		if (copy != null) {
			this.useTemplateForFilename = copy.useTemplateForFilename;
			this.filenameTemplate = copy.filenameTemplate;
			this.addMetadataFile = copy.addMetadataFile;
			this.metadataFilenameTemplate = copy.metadataFilenameTemplate;
			this.metadataContentTemplate = copy.metadataContentTemplate;
			this.includeVideoTranscription = copy.includeVideoTranscription;
		}
	}

	/**
	 * Equality needs the exact same class; string fields are compared through StringUtil.areEqual.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExportProfileTemplate other = (ExportProfileTemplate) obj;
		return useTemplateForFilename == other.useTemplateForFilename && addMetadataFile == other.addMetadataFile
				&& StringUtil.areEqual(filenameTemplate, other.filenameTemplate)
				&& StringUtil.areEqual(metadataFilenameTemplate, other.metadataFilenameTemplate)
				&& StringUtil.areEqual(metadataContentTemplate, other.metadataContentTemplate)
				&& includeVideoTranscription == other.includeVideoTranscription;
	}
}
