/*
 * Sends user pairing profiles to a site incrementally, in id-ordered chunks of records newer than
 * a database version. A shared global-info object holds a change sequence number and a cached
 * maximum database version. configurationChanged bumps the number and merges the new maximum.
 * getGlobalMaxDbVersion fills the cache from the database when it is empty. Each chunk queries the
 * profile DAO with the site's compat level and wraps the results for the base class.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.List;
import java.util.stream.Collectors;

public class BtPairingIncrementalConfigVersionInfo extends IncrementalConfigVersionInfo {

    /**
     * Passed in by the caller; this class both reads it and writes the lazily loaded maximum
     * version into it.
     */
    private final BtPairingIncrementalConfigGlobalInfo globalInfo;

    protected BtPairingIncrementalConfigVersionInfo(final Logic logic,
            final ConfigurationVersionMetadata siteConfigVersions,
            final String siteName,
            BtPairingIncrementalConfigGlobalInfo globalInfo) {
        super(logic, siteConfigVersions, siteName);
        this.globalInfo = globalInfo;
    }

    @Override
    ConfigurationVersionMetadata.DbMaxVersion getSiteConfigVersion() {
        return siteConfigVersions.userPairingProfiles;
    }

    @Override
    String getDataType() {
        return "User pairing profiles";
    }

    @Override
    int getGlobalChangeSequenceNumber() {
        return globalInfo.sequenceNumber;
    }

    @Override
    long getGlobalMaxDbVersion() {
        // A null cache means the maximum is unknown, either never loaded or cleared by a change
        // that carried no new maximum, so it is re-read from the database once and stored.
        if (globalInfo.maxPairingDbVersion == null) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                globalInfo.maxPairingDbVersion = ctxt.db.bleProfileDao.getMaxHibernateVersionNumber();
            }
        }
        return globalInfo.maxPairingDbVersion;
    }

    @Override
    GetChunkResult getNextChunk(final int maxRecords) {
        // Starts from the base class's current sending position: records with at least
        // sendingMinDbVersion, beyond sendingFromId.
        List<UserPairingProfileMetadata> profiles = getUserPairingProfileMetadata(sendingMinDbVersion, sendingFromId, maxRecords);
        return new GetChunkResult() {
            @Override
            public boolean isAllDataRetrieved() {
                // A short page marks the end. For example, with maxRecords 100, a page of 37 ends
                // replication, while a full page of 100 leads to another query even if nothing
                // remains.
                return profiles.size() < maxRecords;
            }

            @Override
            public long getLastIdRetrieved() {
                return profiles.get(profiles.size() - 1).getCentralId();
            }

            @Override
            public int getCount() {
                return profiles.size();
            }

            @Override
            public void addToConfig(ConfigurationMetadata data, Long completesReplicationToVersion) {
                data.userPairingProfileConfig =  new UserPairingProfileConfigurationMetadata(profiles, completesReplicationToVersion);
            }
        };
    }

    private List<UserPairingProfileMetadata> getUserPairingProfileMetadata(final long minDbVersion, final long minimumId, final int limit) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The site's compat level is passed to the DAO, and each returned entity is converted
            // through the UserPairingProfileMetadata constructor.
            return ctxt.db.bleProfileDao.findForReplication(minDbVersion, minimumId, siteConfigVersions.userPairingProfiles.getCompat(), limit)
                    .stream()
                    .map(UserPairingProfileMetadata::new)
                    .collect(Collectors.toList());
        }
    }

    static class BtPairingIncrementalConfigGlobalInfo {

        private Long maxPairingDbVersion;
        private int sequenceNumber;

        public void configurationChanged(ConfigChangeInfo changes) {
            if (changes.userPairingProfileChanged) {
                // Every pairing change advances the sequence number, even when no new maximum
                // version comes with it.
                sequenceNumber++;
                // Merging keeps the larger value: cached 50 and incoming 42 stay 50. If either
                // side is null, the incoming value replaces the cache, so a null incoming value
                // forces a reload on the next read.
                if (changes.newMaxUserPairingDbVersion != null && maxPairingDbVersion != null) {
                    maxPairingDbVersion = Math.max(maxPairingDbVersion, changes.newMaxUserPairingDbVersion);
                } else {
                    maxPairingDbVersion = changes.newMaxUserPairingDbVersion;
                }
            }
        }

    }

}
