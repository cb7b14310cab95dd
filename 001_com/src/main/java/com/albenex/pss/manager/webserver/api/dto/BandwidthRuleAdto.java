/*
 * Represents a site bandwidth rule for the API, built from a VdsSiteBandwidthRule or copied from
 * another instance. The rule-based constructor always copies id, name and deletion time. It fills
 * the profile entries and the bandwidthGroup and slow flags only when details are requested;
 * otherwise the entry list is empty and both flags stay false. The copy constructor duplicates
 * each profile entry, so the copy's entries can change without touching the original.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BandwidthRuleAdto  {
    public Long id;
    public String name;
    public Date deletionTimeStamp;

    public List<BandwidthRuleProfileEntryAdto> ruleProfileEntries;

    public boolean bandwidthGroup;
    public boolean slow;

    public BandwidthRuleAdto() {
    }

    public BandwidthRuleAdto(VdsSiteBandwidthRule settings, boolean includeDetails) {
        this.id = settings.getId();
        this.name = settings.getName();
        this.deletionTimeStamp = settings.getDeletionTimeStamp();

        this.ruleProfileEntries = new ArrayList<>();
        if (includeDetails) {
            final VdsRateLimitProfile rateLimitProfile = settings.getRateLimitProfile();
            // Null slots in the profile's entries array are skipped, so the list can be shorter
            // than the array.
            for (int i = 0; i < rateLimitProfile.entries.length; i++) {
                if (rateLimitProfile.entries[i] != null) {
                    this.ruleProfileEntries.add(new BandwidthRuleProfileEntryAdto(rateLimitProfile.entries[i]));
                }
            }

            bandwidthGroup = settings.getBandwidthGroup();
            slow = settings.getSlow();
        }
    }

    public BandwidthRuleAdto(BandwidthRuleAdto original) {
        this.id = original.id;
        this.name = original.name;
        this.deletionTimeStamp = original.deletionTimeStamp;
        this.bandwidthGroup = original.bandwidthGroup;
        this.slow = original.slow;

        // A null list stays null in the copy rather than becoming empty.
        if (original.ruleProfileEntries != null) {
            final List<BandwidthRuleProfileEntryAdto> entries = new ArrayList<>();
            for (final BandwidthRuleProfileEntryAdto originalEntry : original.ruleProfileEntries) {
                entries.add(new BandwidthRuleProfileEntryAdto(originalEntry));
            }
            this.ruleProfileEntries = entries;
        } else {
            this.ruleProfileEntries = null;
        }
    }
}
