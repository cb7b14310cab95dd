/*
 * Supplies the user and group details for incremental replication to one site. These are the
 * site's recorded users version, a change sequence number and a maximum database version shared by
 * all sites, and pages of users read from the database. Pages start at the inherited
 * sendingMinDbVersion and sendingFromId and hold at most maxRecords rows. The shared info is
 * updated by configurationChanged and filled lazily by a database query when its maximum is
 * unknown.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata.DbMaxVersion;
import com.albenex.pss.manager.metadata.UserConfigurationMetadata;
import com.albenex.pss.manager.metadata.UserOrGroupMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.List;

public class UserIncrementalConfigVersionInfo extends IncrementalConfigVersionInfo {

	private final UserIncrementalConfigGlobalInfo globalInfo;

	public UserIncrementalConfigVersionInfo(Logic logic, ConfigurationVersionMetadata siteConfigVersions, String siteName,
			UserIncrementalConfigGlobalInfo globalInfo) {
		super(logic, siteConfigVersions, siteName);
		this.globalInfo = globalInfo;
	}

	@Override
	String getDataType() {
		return "Users";
	}

	@Override
	DbMaxVersion getSiteConfigVersion() {
		return siteConfigVersions.users;
	}

	@Override
	int getGlobalChangeSequenceNumber() {
		return globalInfo.sequenceNumber;
	}

	@Override
	long getGlobalMaxDbVersion() {
		// Null means the maximum is unknown, either because it was never loaded or because a
		// change arrived without a new maximum. One read-only query fills it, and later calls
		// reuse that value.
		if (globalInfo.maxUserDbVersion == null) {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				globalInfo.maxUserDbVersion = ctxt.db.pssUsersAndGroups.getMaxHibernateVersionNumber();
			}
		}
		return globalInfo.maxUserDbVersion;
	}

	@Override
	GetChunkResult getNextChunk(int maxRecords) {
		List<UserOrGroupMetadata> users = getUserMetadata(sendingMinDbVersion, sendingFromId, maxRecords, canSiteAcceptDeletedRecorderAdmin());

		return new GetChunkResult() {

			@Override
			public boolean isAllDataRetrieved() {
				// A short page means the query ran out of rows. A full page, for example 100 rows
				// with maxRecords 100, counts as not finished.
				return users.size() < maxRecords;
			}
			
			@Override
			public long getLastIdRetrieved() {
				// Valid only when at least one row came back; on an empty list, get(-1) throws.
				return users.get(users.size() - 1).getCentralId();
			}
			
			@Override
			public int getCount() {
				return users.size();
			}

			@Override
			public void addToConfig(ConfigurationMetadata data, Long completesReplicationToVersion) {
				data.users = new UserConfigurationMetadata(users, completesReplicationToVersion);
			}
		};
	}

	private List<UserOrGroupMetadata> getUserMetadata(long minHibernateVersion, long sendingFromUserId, int maxRecords, boolean canSiteAcceptDeletedRecorderAdmin) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			List<UserOrGroupMetadata> result = new ArrayList<>();
			for (PssUserOrGroup user : ctxt.db.pssUsersAndGroups.findForReplication(minHibernateVersion, sendingFromUserId, maxRecords)) {
				// Each row is converted with the site's capability flag, so sites without estate
				// support are treated differently for deleted recorder admins.
				result.add(new UserOrGroupMetadata(user, canSiteAcceptDeletedRecorderAdmin));
			}
			return result;
		}
	}

	private boolean canSiteAcceptDeletedRecorderAdmin() {
		// Whether the site may receive deleted recorder admins follows its
		// supportsEstateReplication flag.
		return siteConfigVersions.supportsEstateReplication;
	}

	/**
	 * Global (across all sites) info for creation of incremental user replicators
	 */
	static class UserIncrementalConfigGlobalInfo {
		private Long maxUserDbVersion;
		/**
		 * Raised by one on each user change, so per-site infos can detect that a change happened.
		 */
		private int sequenceNumber;

		public void configurationChanged(ConfigChangeInfo configInfo) {
			if (configInfo.usersUpdated) {
				sequenceNumber++;
				// The two values are combined with max only when both are known. Otherwise the
				// incoming value is taken as it is: cached 40 and new 55 gives 55, while cached 40
				// and new null gives null, which forces the next read to query again.
				if (configInfo.newMaxUserDbVersion != null && maxUserDbVersion != null) {
					maxUserDbVersion = Math.max(maxUserDbVersion, configInfo.newMaxUserDbVersion);
				} else {
					maxUserDbVersion = configInfo.newMaxUserDbVersion;
				}
			}
		}
	}
}
