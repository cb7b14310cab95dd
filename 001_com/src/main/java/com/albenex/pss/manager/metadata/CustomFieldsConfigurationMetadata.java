/*
 * Holds the custom field definition strings for each purpose in a JAXB-mapped element whose
 * hashing comes from its superclass. The constructor picks a layout from compatibilityVersion.
 * Below 14, only the incident, media and playback reason strings are kept, as UTF-8 bytes in
 * transient arrays. From 14 they are kept as XML string elements along with share reasons, and
 * from 17 access reasons are added as well.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.nio.charset.StandardCharsets;

@XmlRootElement
public class CustomFieldsConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    public @XmlElement String incidentStr;
    public @XmlElement String mediaStr;
    public @XmlElement String playbackReasonStr;
    public @XmlElement String shareReasonStr;
    public @XmlElement String accessReasonStr;
    /**
     * XmlTransient keeps these arrays out of the JAXB XML mapping.
     */
    public @XmlTransient @Deprecated byte[] data, mediaData, playbackReasonData;

    protected CustomFieldsConfigurationMetadata() {
    }

    public CustomFieldsConfigurationMetadata(String incidentStr, String mediaStr, String playbackReasonStr, String shareReasonStr, String accessReasonStr, int compatibilityVersion) {
        // For example, compat 16 stores four strings and leaves accessReasonStr null, while compat
        // 13 drops share and access reasons entirely.
        if (compatibilityVersion < 14) {
            data = incidentStr == null ? null : incidentStr.getBytes(StandardCharsets.UTF_8);
            mediaData = mediaStr == null ? null : mediaStr.getBytes(StandardCharsets.UTF_8);
            playbackReasonData = playbackReasonStr == null ? null : playbackReasonStr.getBytes(StandardCharsets.UTF_8);
        } else {
            this.incidentStr = incidentStr;
            this.mediaStr = mediaStr;
            this.playbackReasonStr = playbackReasonStr;
            this.shareReasonStr = shareReasonStr;
            if (compatibilityVersion >= 17) {
                this.accessReasonStr = accessReasonStr;
            }
        }
    }
}
