/*
 * Vault file record covering identity, ownership, timing, size, tags, services, permissions,
 * retention, device and links. The two add methods merge tags by category: each category id has at
 * most one entry per list, and new values are added to that entry.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VaultFileAdto {
    public String fileId;
    public FileOrigin origin;
    public AssetState state;

    public FileSourceAdto source;

    public String fileName;
    public String mimeType;
    public String displayName;
    public String ownerId;
    public String ownerDisplayName;
    public String agencyId;
    public List<String> bookings;

    public String externalId;
    public List<String> caseNumbers;
    public String parentFileId;

    public Date startTime;
    public Date endTime;
    public Date uploadedTime;
    public Date purgedTime;

    public long fileSize;

    public ImportanceLevel importanceLevel;
    public List<String> taggedOfficerIds;
    public List<String> tagValueIds;
    public List<ResponseTextualTagAdto> textualTags;
    public List<EnumeratedTagAdto> enumeratedTags;

    public ServicesAdto services;

    public boolean restricted;

    public PermissionPolicyAdto permissions;

    public FileRetentionStateAdto retention;

    public CustomMetadataAdto customMetadata;

    public EventInfoAdto eventInfo;

    public ResponseDeviceAdto device;

    public String versionId;

    public AssetStorageType assetStorageType;

    public String vaultLink;

    public String vaultExternalLink;

    public String externalLink;

    public String assetLink;

    /**
     * Finds the first textual tag with this category id, or creates and appends one, then adds the
     * value, which that tag deduplicates. Adding (c1, a), (c1, a), (c1, b) gives one c1 tag
     * holding [a, b]. tagCategoryId must not be null, since equals is called on it. A newly
     * created textual tag keeps isEnabled false.
     */
    public void addTextualTag(final String tagCategoryId, final String textValue) {
        if (textualTags == null) {
            textualTags = new ArrayList<>();
        }
        ResponseTextualTagAdto tag = textualTags.stream()
                .filter(t -> tagCategoryId.equals(t.tagCategoryId))
                .findFirst()
                .orElse(null);
        if (tag == null) {
            tag = new ResponseTextualTagAdto();
            tag.tagCategoryId = tagCategoryId;
            textualTags.add(tag);
        }
        tag.addValue(textValue);
    }

    /**
     * Finds or creates the enumerated tag for this category id in the same way, but a newly
     * created one gets isEnabled set to true.
     */
    public void addEnumeratedTag(final String tagCategoryId, final String tagValueId) {
        if (enumeratedTags == null) {
            enumeratedTags = new ArrayList<>();
        }
        EnumeratedTagAdto tag = enumeratedTags.stream()
                .filter(t -> tagCategoryId.equals(t.tagCategoryId))
                .findFirst()
                .orElse(null);
        if (tag == null) {
            tag = new EnumeratedTagAdto();
            tag.tagCategoryId = tagCategoryId;
            tag.isEnabled = true;
            enumeratedTags.add(tag);
        }
        tag.addValueId(tagValueId);
    }
}
