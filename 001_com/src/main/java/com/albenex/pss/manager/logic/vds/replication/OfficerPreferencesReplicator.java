/*
 * Supplies the officer preferences details for the incremental replicator. It detects changes
 * through the officerPreferencesUpdated flag, reads the site's officerPreferences version record,
 * fetches pages from the database and wraps each page in config metadata. Replication is switched
 * on by the user replication setting.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.OfficerPreferencesConfigurationMetadata;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.util.Log;

import java.util.List;

public class OfficerPreferencesReplicator extends IncrementalVersionReplicator<OfficerPreferencesMetadata> {
  private static final Log LOG = Log.makeLog();
  private final Logic logic;
  private final int maxResults;

  public OfficerPreferencesReplicator(Logic logic) {
    // The default page size is 25 rows.
    this(logic, 25);
  }

  public OfficerPreferencesReplicator(Logic logic, int maxResults) {
    this.logic = logic;
    // maxResults is both the query limit and the full-page test in createDataChunk; the two must
    // stay equal for paging to continue.
    this.maxResults = maxResults;
  }

  @Override
  protected boolean hasDatabaseChanged(ConfigChangeInfo configChange) {
    return configChange.officerPreferencesUpdated;
  }

  @Override
  public boolean computeIfEnabled(SettingsController settings, Runnable onDataChanged) {
    // Returns the setting directly; onDataChanged is not called here.
    return settings.getVdsReplicateUsers();
  }

  @Override
  protected ConfigurationVersionMetadata.DbMaxVersion getSiteDbMaxVersion(ConfigurationVersionMetadata siteVersions) {
    return siteVersions.officerPreferences;
  }

  @Override
  protected IncrementalVersionReplicator<OfficerPreferencesMetadata>.DataChunk fetchData(long minVersion, long sendFromId) {
    // Every page opens and closes its own read-only context, so no session is held between chunks.
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      List<OfficerPreferences> preferencesToReplicate = ctxt.db.officerPreferences.findForReplication(minVersion, sendFromId, maxResults);
      // Returns null when the query finds nothing, which ends the batch.
      return createDataChunk(preferencesToReplicate, maxResults, OfficerPreferencesMetadata::new);
    }
  }

  @Override
  protected ConfigurationMetadata buildConfigMetadata(List<OfficerPreferencesMetadata> data, Long completesReplicationToVersion) {
    ConfigurationMetadata config = new ConfigurationMetadata();
    // A null completion version marks a partial chunk; a non-null one completes replication to
    // that version.
    config.officerPreferences =
        new OfficerPreferencesConfigurationMetadata(data, completesReplicationToVersion);
    LOG.info(
      "Building officer preferences config metadata up to version %s with %s entries",
      completesReplicationToVersion != null? completesReplicationToVersion : "n/a",
      (data != null && !data.isEmpty() ? data.size() : 0)
    );
    return config;
  }
}
