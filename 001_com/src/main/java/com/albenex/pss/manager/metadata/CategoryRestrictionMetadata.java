/*
 * Flattens a deletion restriction rule into three values: the restriction type name, the retention
 * unit name, and the retention period in that unit. It accepts either an incident restriction or a
 * media category restriction. Each factory reads the unit name from the rule and resolves it to a
 * ChronoUnit. It then picks the duration getter that matches the restriction type and converts
 * that duration with DateUtil.getDurationAsLong.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.util.DateUtil;

import java.time.temporal.ChronoUnit;

public class CategoryRestrictionMetadata {
    
    public String categoryName;
    public String restrictionType;
    
    // retentionPeriod is expressed in retentionUnit (a ChronoUnit name)
    public long retentionPeriod;
    public String retentionUnit;
    
    protected CategoryRestrictionMetadata() {}
    
    /**
     * The restriction type decides which of the four incident retention durations is converted.
     * ChronoUnit.valueOf needs the rule's unit name to match a constant name exactly, so "DAYS"
     * resolves but "days" throws IllegalArgumentException before any period is set.
     */
    public static CategoryRestrictionMetadata from(IncidentDeleteRestriction rule) {
        CategoryRestrictionMetadata metadata = new CategoryRestrictionMetadata();
        metadata.restrictionType = rule.getRestrictionType().name();
        metadata.retentionUnit = rule.getRetentionUnitName();
        
        ChronoUnit unit = ChronoUnit.valueOf(metadata.retentionUnit);
        switch (rule.getRestrictionType()) {
        case sinceIncidentCreated:
            metadata.retentionPeriod = DateUtil.getDurationAsLong(rule.getRetainSinceIncidentCreated(), unit);
            break;
        case sinceIncidentUpdated:
            metadata.retentionPeriod = DateUtil.getDurationAsLong(rule.getRetainSinceIncidentLastUpdated(), unit);
            break;
        case sinceEarliestIncidentMediaStart:
            metadata.retentionPeriod = DateUtil.getDurationAsLong(rule.getRetainSinceIncidentEarliestStartTimeOfMediaInIncident(), unit);
            break;
        case sinceLatestIncidentMediaStart:
            metadata.retentionPeriod = DateUtil.getDurationAsLong(rule.getRetainSinceIncidentLatestStartTimeOfMediaInIncident(), unit);
            break;
        // Any other restriction type leaves retentionPeriod at 0 while restrictionType and
        // retentionUnit are still filled in.
        default:
            break;
        }
        
        return metadata;
    }
    
    /**
     * Only two branches exist here. sinceRecorded converts the since-recorded duration, and every
     * other restriction type converts the since-offload duration. A media rule therefore always
     * gets a period from one of the two getters.
     */
    public static CategoryRestrictionMetadata from(MediaCategoryRestriction rule) {
        CategoryRestrictionMetadata metadata = new CategoryRestrictionMetadata();
        metadata.restrictionType = rule.getRestrictionType().name();
        metadata.retentionUnit = rule.getRetentionUnitName();

        ChronoUnit unit = ChronoUnit.valueOf(metadata.retentionUnit);
        if (rule.getRestrictionType() == MediaCategoryRestriction.RestrictionType.sinceRecorded) {
            metadata.retentionPeriod = DateUtil.getDurationAsLong(rule.getRetainForSecsSinceRecorded(), unit);
        } else {
            metadata.retentionPeriod = DateUtil.getDurationAsLong(rule.getRetainForSecsSinceOffload(), unit);
        }
        return metadata;
    }
}
