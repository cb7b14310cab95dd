package com.albenex.pss.manager.model.evidence.tag;

import java.util.Date;
import java.util.List;

public class TagValueAdto {

    /** Tag id */
    public String tagId;

    /** Tag name for the value */
    public String displayName;

    /**
     * This field is used to store what the tag name was last synchronized
     * with ECV categories endpoint (so we know if the new update changes it)
     */
    public String lastSynchronizedDisplayName;

    /**
     * Retention period in milliseconds
     */
    public double retentionPeriodMs;

    /**
     * Structured retention period. Use retentionPeriodMs for the retention
     * in milliseconds
     */
    public RetentionPeriodAdto retentionPeriod;

    public RetentionType retentionType;

    public boolean availForUser;

    /**
     * This is the last retention synchronized with ECV, so we know if the
     * tag changed
     */
    public Double lastSynchronizedRetentionPeriodMs;

    /** Tag code */
    public String code;

    public Date startTime;

    public Date endTime;

    public List<TranslationAdto> translations;

    public boolean isDeleted;
    
    /**
     * No-argument constructor used for deserialisation.
     */
    @SuppressWarnings("unused") protected TagValueAdto() {
    }

    /**
     * Retention fields keep their defaults, retentionPeriodMs at 0 and the rest null or false.
     */
    public TagValueAdto(String tagId,
                        String displayName,
                        List<TranslationAdto> translations) {
        this.tagId = tagId;
        this.displayName = displayName;
        this.translations = translations;
    }
}
