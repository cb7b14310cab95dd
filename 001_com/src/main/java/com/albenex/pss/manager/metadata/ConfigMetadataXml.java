/*
 * JAXB root element for an exported configuration. It holds one set of configuration elements that
 * replace the target estate's settings and another set that is merged into it, plus the export
 * date and version strings. The @XmlElements lists map each concrete metadata class to an element
 * name. That tag tells JAXB which class to instantiate when the XML is read back.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@XmlRootElement
public class ConfigMetadataXml {
    
    // Configurations that replace those in the target estate
    @XmlElementWrapper(name = "replaceConfigs")
    @XmlElements(value = {
        @XmlElement(name = "footageDeletionPolicy", type = FootageDeletionPolicyConfigurationMetadata.class),
        @XmlElement(name = "incidentsDeletionPolicy", type = IncidentsDeletionPolicyConfigurationMetadata.class),
        @XmlElement(name = "exportsDeletionPolicy", type = ExportsDeletionPolicyConfigurationMetadata.class),
        @XmlElement(name = "reportsDeletionPolicy", type = ReportsDeletionPolicyConfigurationMetadata.class),
        @XmlElement(name = "auditLogDeletionPolicy", type = AuditLogsDeletionPolicyConfigurationMetadata.class),
        @XmlElement(name = "passwordComplexity", type = PasswordComplexityConfigurationMetadata.class),
    })
    public Set<AutoHashingConfigurationMetadataElement> replace = new HashSet<>();
    
    // Configurations that are merged into the target estate
    @XmlElementWrapper(name = "mergeConfigs")
    @XmlElements(value = {
        @XmlElement(name = "shareableDeviceKeys", type = KeyConfigurationMetadata.class),
        @XmlElement(name = "roleConfigurations", type = RoleConfigurationMetadata.class),
        @XmlElement(name = "importProfilesConfiguration", type = ImportProfileConfigurationMetadata.class),
        @XmlElement(name = "exportProfilesConfiguration", type = ExportProfileConfigurationMetadata.class),
        @XmlElement(name = "customFieldConfiguration", type = CustomFieldsConfigurationMetadata.class),
        @XmlElement(name = "deviceProfileConfiguration", type = DeviceProfileConfigurationMetadata.class),
        @XmlElement(name = "wifiProfileConfiguration", type = WifiProfileConfigurationMetadata.class),
    })
    public Set<AutoHashingConfigurationMetadataElement> merge = new HashSet<>();
    
    /**
     * Explicitly mapped as an element, so the export date is written alongside the two wrapped
     * sets.
     */
    @XmlElement
    public Date exportDate;
    
    public String version;
    
    public String versionFingerprint;
    
}
