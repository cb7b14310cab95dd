/*
 * JAXB root element that flattens a DeletionPolicy into XML-friendly fields. It holds the
 * retention configuration type's enum name, the near-deletion notification flag, the selected
 * protection category and the long retention period in seconds. Three category restriction values
 * are turned into strings by the MetadataSerialiser. The protected no-arg constructor exists for
 * JAXB unmarshalling; the public constructor needs a fully populated policy and a serialiser.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.vds.replication.MetadataSerialiser;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IncidentsDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    public static final int REPLICATION_25_4_COMPAT_VERSION = 2;
    public static final int REPLICATION_COMPAT_VERSION = 2;

    @XmlElement
    String configurationType;

    @XmlElement
    boolean notifyWhenIncidentsNearDeletion;

    @XmlElement
    String selectedCategoryForProtection;

    /**
     * Stored in seconds rather than as a duration object.
     */
    @XmlElement
    long incidentRetentionLongPeriod;

    @XmlElement
    String incidentCategorySpecificDeletionProtections;

    @XmlElement
    String incidentCategoryDefaultDeletionProtections;

    @XmlElement
    String incidentRetentionPeriod;


    /**
     * No-arg constructor for JAXB.
     */
    protected IncidentsDeletionPolicyConfigurationMetadata() {}

    public IncidentsDeletionPolicyConfigurationMetadata(DeletionPolicy deletionPolicy, MetadataSerialiser serialiser) {

        configurationType                           = deletionPolicy.getIncidentRetentionConfigurationType().name();
        notifyWhenIncidentsNearDeletion             = deletionPolicy.getNotifyWhenIncidentsNearDeletion();
        selectedCategoryForProtection               = deletionPolicy.getSelectedIncidentCategory();
        // Converted to seconds, so a 30-day period is stored as 2592000.
        incidentRetentionLongPeriod                 = deletionPolicy.getIncidentRetentionLongPeriod().toSeconds();
        // Grouped category-specific policies, the default category policies and the single
        // retention period each use their own serialiser method.
        incidentCategorySpecificDeletionProtections = serialiser.serialiseGroupedIncidentCategoryRestrictionsMetadata(deletionPolicy.getIncidentCategorySpecificDeletionPolicies());
        incidentCategoryDefaultDeletionProtections  = serialiser.serialiseIncidentCategoryRestrictionsMetadata(deletionPolicy.getIncidentCategoryDefaultDeletionPolicies());
        incidentRetentionPeriod                     = serialiser.serialiseIncidentCategoryRestrictionMetadata(deletionPolicy.getIncidentRetentionPeriod());

    }

}
