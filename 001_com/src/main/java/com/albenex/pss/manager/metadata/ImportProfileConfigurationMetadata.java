/*
 * Wraps the import profile list as a JAXB root element, sorted by name, with its hash recomputed
 * once the sort is done.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Comparator;
import java.util.List;

@XmlRootElement
public class ImportProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    /**
     * Each profile is written as a "profile" element inside a wrapper element.
     */
    @XmlElementWrapper
    @XmlElement(name = "profile")
    private List<ImportProfileMetadata> profiles;

    protected ImportProfileConfigurationMetadata() {
    }

    public ImportProfileConfigurationMetadata(final List<ImportProfileMetadata> profiles) {
        this.profiles = profiles;
        // The caller's list is stored and sorted in place, not copied. A null name makes the
        // comparator throw, and an unmodifiable list rejects the sort. Sorting comes before
        // recomputeHash, so the hash is computed over the sorted order.
        this.profiles.sort(Comparator.comparing(ImportProfileMetadata::getName));
        recomputeHash();
    }

    public List<ImportProfileMetadata> getProfiles() {
        return profiles;
    }
}
