/*
 * Wraps the export profiles as a hashed configuration element for XML, each entry written as
 * "profile".
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Comparator;
import java.util.List;

@XmlRootElement()
public class ExportProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

	@XmlElementWrapper
	@XmlElement(name="profile")
	private List<ExportProfileMetadata> profiles; 
	
	protected ExportProfileConfigurationMetadata() { 
	}

	public ExportProfileConfigurationMetadata(List<ExportProfileMetadata> profiles) {
		this.profiles = profiles;
		// Sorts the caller's list in place by name before hashing; a null list or a null name
		// throws NullPointerException.
		this.profiles.sort(Comparator.comparing(ExportProfileMetadata::getName));
		recomputeHash();
	}
	
	public List<ExportProfileMetadata> getProfiles() {
		return profiles;
	}
}
