/*
 * Replicates rows of one entity type to each site incrementally. A subclass fetches entities above
 * a minimum version in pages ordered by id and turns them into config metadata. Each site gets a
 * SiteReplicator that holds the site's last received version. On every poll it either continues
 * its current SendBatch or, once per database change, decides whether to start a new one. The
 * shared ChangeVersion object is replaced on each relevant change and compared by identity.
 * Batches write into it the lowest minimum version that found no data, so sites already at or
 * above that version skip the query.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.hibernate.IHibernateEntity;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.SettingsController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.mutable.MutableBoolean;

public abstract class IncrementalVersionReplicator<T> implements ConfigElementReplicator {
  /**
   * maybeIncomplete marks a full page that may have more rows behind it; maxId is the highest id
   * in the page and becomes the next sendFromId.
   */
  protected class DataChunk {
    List<T> metadata = new ArrayList<T>();
    boolean maybeIncomplete;
    long maxId;
  }

  /**
   * volatile so that site replicators polling on other threads see the replacement.
   */
  private volatile ChangeVersion currentVersion = new ChangeVersion();

  /**
   * Replaced on each database change; records the lowest minimum version known to return no data since then.
   */
  private static class ChangeVersion {
    Long lowestVersionWhichReturnsNoData;
  }

  protected abstract boolean hasDatabaseChanged(ConfigChangeInfo configChange);
  protected abstract ConfigurationVersionMetadata.DbMaxVersion getSiteDbMaxVersion(ConfigurationVersionMetadata siteVersions);
  protected abstract DataChunk fetchData(long minVersion, long sendFromId);
  protected abstract ConfigurationMetadata buildConfigMetadata(List<T> data, Long completesReplicationToVersion);

  @Override
  public void shutdown() {

  }

  @Override
  public boolean isAffectedByConfigChange(ConfigChangeInfo configChange) {
    return hasDatabaseChanged(configChange);
  }

  @Override
  public void handleConfigChange(ConfigChangeInfo changes, MutableBoolean affectsIsEnabled) {
    if (hasDatabaseChanged(changes)) {
      databaseChanged();
    }
  }

  protected void databaseChanged() {
    // A new object differs from every site's lastSentVersion and starts with no recorded "no data"
    // version, so each site re-checks on its next poll.
    this.currentVersion = new ChangeVersion(); // volatile write
  }

  @Override
  public abstract boolean computeIfEnabled(SettingsController settings, Runnable onDataChanged);

  @Override
  public ConfigElementSiteReplicator createSiteReplicatorIfSupported(
      ConfigurationVersionMetadata siteVersions, VdsClientSession session) {
    ConfigurationVersionMetadata.DbMaxVersion siteDbVersion = getSiteDbMaxVersion(siteVersions);
    // A null record means the site does not carry this data, so no replicator is created. A null
    // maxVersion inside the record makes the first batch start from version 0.
    if (siteDbVersion != null) {
      return new SiteReplicator(siteDbVersion.maxVersion);
    }
    return null;
  }

  protected long getVersionNumberLessThanAllFutureVersionNumbers() {
    return ReplicatableVersionNumber.getVersionNumberLessThanAllFutureVersionNumbers();
  }

  protected <E extends IHibernateEntity> DataChunk createDataChunk(
      List<E> entities, int maxResults, Function<E, T> metadataConstructor) {
    if (entities != null && !entities.isEmpty()) {
      DataChunk chunk = new DataChunk();
      // Example with maxResults 25: a page of 25 rows is flagged and the next fetch starts after
      // maxId, while 10 rows completes the batch. A full page with nothing behind it costs one
      // more, empty, fetch.
      chunk.maybeIncomplete = entities.size() == maxResults;
      chunk.maxId = entities.stream().mapToLong(e -> e.getId()).max().orElse(0);
      entities.stream()
        .map(metadataConstructor)
        .forEach(chunk.metadata::add);
      return chunk;
    }
    else {
      // Null for a null or empty list; SendBatch treats null as "no more data".
      return null;
    }
  }

  private class SiteReplicator implements ConfigElementSiteReplicator {
    ChangeVersion lastSentVersion;
    Long siteLastReceivedVersion;
    SendBatch sendBatch;

    public SiteReplicator(Long siteLastReceivedVersion) {
      this.siteLastReceivedVersion = siteLastReceivedVersion;
    }

    @Override
    public ConfigElementReplicator getReplicator() {
      return IncrementalVersionReplicator.this;
    }

    @Override
    public ConfigurationMetadata getNextChunk(VdsSiteController site) {
      ConfigurationMetadata data = null;
      // An unfinished batch is always continued before any new change is looked at.
      if (sendBatch != null) {
        data = getNextChunkFromSendBatch();
      }
      // If a batch has just ended with nothing to send, a newer change can still start a batch
      // within the same call.
      if (data == null && sendBatch == null) {
        ChangeVersion v = currentVersion; // volatile read
        // Each ChangeVersion is considered at most once per site; a change that arrives while a
        // batch runs is picked up after that batch ends.
        if (lastSentVersion != v) {
          lastSentVersion = v;
          if (isNewSendBatchRequired(v)) {
            sendBatch = new SendBatch(v);
            data = getNextChunkFromSendBatch();
          }
        }
      }
      return data;
    }

    private boolean isNewSendBatchRequired(ChangeVersion currentVersion) {
      // A batch is skipped only when, since the last change, some batch found no data from a
      // minimum at or below this site's version. Example: lowest no-data version 100 and site at
      // 120 skips; a site at 90 fetches.
      return (currentVersion.lowestVersionWhichReturnsNoData == null
          || siteLastReceivedVersion == null
          || siteLastReceivedVersion < currentVersion.lowestVersionWhichReturnsNoData);
    }

    private ConfigurationMetadata getNextChunkFromSendBatch() {
      ConfigurationMetadata data = sendBatch.getNextChunk();
      if (sendBatch.done) {
        sendBatch = null;
      }
      return data;
    }

    private class SendBatch {
      ChangeVersion changeVersion;
      long minVersion;
      /**
       * 0 means the first page; getNextChunk uses it to tell an empty first fetch from the end of
       * a multi-page send.
       */
      long sendFromId = 0;
      long completesToVersion;
      boolean done;

      SendBatch(ChangeVersion v) {
        // Taken before the first fetch; it becomes the site's last received version when the batch
        // is done.
        completesToVersion = getVersionNumberLessThanAllFutureVersionNumbers();
        changeVersion = v;
        if (siteLastReceivedVersion == null) {
          minVersion = 0;
        }
        else {
          minVersion = siteLastReceivedVersion;
        }
      }

      ConfigurationMetadata getNextChunk() {
        ConfigurationMetadata response;
        DataChunk data = fetchData(minVersion, sendFromId);
        if (data == null) {
          done = true;
          // An empty first fetch sends nothing and may lower the shared no-data version. An empty
          // later fetch still sends an empty list carrying the completion version, so the site
          // learns the paged send finished.
          if (sendFromId == 0) {
            if (changeVersion.lowestVersionWhichReturnsNoData == null
                || minVersion < changeVersion.lowestVersionWhichReturnsNoData) {
              changeVersion.lowestVersionWhichReturnsNoData = minVersion;
            }
            response = null;
          }
          else {
            response = buildConfigMetadata(new ArrayList<T>(), completesToVersion);
          }
        }
        else if (data.maybeIncomplete) {
          // A null completion version marks the chunk as partial.
          response = buildConfigMetadata(data.metadata, null);
          sendFromId = data.maxId;
        }
        else {
          response = buildConfigMetadata(data.metadata, completesToVersion);
          done = true;
        }
        if (done) {
          // Set even when nothing was sent, so the next batch for this site starts from the
          // completion version.
          siteLastReceivedVersion = completesToVersion;
        }
        return response;
      }
    }
  }
}
