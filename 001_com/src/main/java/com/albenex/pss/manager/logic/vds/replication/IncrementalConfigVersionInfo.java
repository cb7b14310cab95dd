/*
 * Sends one data type to one site in bounded chunks while keeping track of a send in progress. A
 * subclass supplies the site's version record, the global change sequence number and maximum
 * version, and the fetch of each chunk. getNextChunk(Runnable) takes a snapshot of the versions
 * when no send is running, then pages through the data by last retrieved id until a chunk reports
 * that all data was retrieved. At that point it writes the guaranteed version into the site's
 * record, runs the callback and clears the in-progress marker, so requiresSync can report "no
 * change" again.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

abstract class IncrementalConfigVersionInfo {
  /**
   * Chunks are 5,000 rows under JUnit and 25 otherwise, so a test send usually completes in one
   * chunk.
   */
  private static final int MAX_CHUNK_SIZE = OsUtil.RUNNING_IN_JUNIT? 5_000 : 25;
  private static final Log LOG = Log.makeLog();

  private int lastSendChangeSequenceNumber = -1;
  private long sendingMaxGuaranteedDbVersion = -1;
  /**
   * -1 means no send is in progress; requiresSync and getNextChunk both test this marker.
   */
  private long sendingMaxDetectedDbVersion = -1;
  protected long sendingMinDbVersion = -1;
  protected long sendingFromId;
  protected final Logic logic;
  protected final ConfigurationVersionMetadata siteConfigVersions;
  private final String siteName;

  protected IncrementalConfigVersionInfo(Logic logic, ConfigurationVersionMetadata siteConfigVersions, String siteName) {
    this.logic = logic;
    this.siteConfigVersions = siteConfigVersions;
    this.siteName = siteName;
  }
  
  /**
   * Clears the in-progress marker and the remembered sequence number, so requiresSync reports a
   * change unless the global sequence number is itself -1. The guaranteed version and
   * sendingFromId are left alone because the next send start sets both again.
   */
  void centralIdReset() {
    sendingMaxDetectedDbVersion = -1;
    lastSendChangeSequenceNumber = -1;
    sendingMinDbVersion = -1;
  }

  abstract ConfigurationVersionMetadata.DbMaxVersion getSiteConfigVersion();
  abstract String getDataType();
  abstract int getGlobalChangeSequenceNumber();
  abstract long getGlobalMaxDbVersion();

  abstract GetChunkResult getNextChunk(int maxChunkSize);

  boolean requiresSync() {
    // Returns false only when no send is running and the global sequence number equals the one
    // captured when the last send started. During a partial send it returns true, so chunks keep
    // flowing.
    if (sendingMaxDetectedDbVersion == -1 && (lastSendChangeSequenceNumber == getGlobalChangeSequenceNumber())) {
      LOG.info(
          "%s: %s not changed %s %s",
          getDataType(), siteName, getSiteConfigVersion().maxVersion, getGlobalMaxDbVersion());
      // only detects "no change" when no send is currently in progress
      lastSendChangeSequenceNumber = getGlobalChangeSequenceNumber();
      return false;
    }
    return true;
  }

  ConfigurationMetadata getNextChunk(Runnable onComplete) {
    ConfigurationVersionMetadata.DbMaxVersion siteVersion = getSiteConfigVersion();
    // Starting a new send: the sequence number, the site's current version as the lower bound and
    // the global maximum are fixed here for every chunk of this send.
    if (sendingMaxDetectedDbVersion == -1) {
      lastSendChangeSequenceNumber = getGlobalChangeSequenceNumber();
      sendingMinDbVersion = siteVersion.maxVersion == null
          ? -1 // site has no recorded version
          : siteVersion.maxVersion;
      sendingMaxDetectedDbVersion = getGlobalMaxDbVersion();
      // Taken once at the start and reported as the completed version with the last chunk.
      sendingMaxGuaranteedDbVersion = ReplicatableVersionNumber.getVersionNumberLessThanAllFutureVersionNumbers();
      // Subclasses read sendingFromId and sendingMinDbVersion in getNextChunk(int); -1 marks the
      // first page.
      sendingFromId = -1;
    }
    GetChunkResult chunk = getNextChunk(MAX_CHUNK_SIZE);
    Long completesReplicationToVersion = null;
    // For a partial chunk, the send continues after the last id on the next call, and
    // completesReplicationToVersion stays null so the receiver is not told the send finished.
    if (!chunk.isAllDataRetrieved()) {
      sendingFromId = chunk.getLastIdRetrieved();
      LOG.info("Sending %s %s to site %s (partial)", chunk.getCount(), getDataType(), siteName);
    }
    else {
      completesReplicationToVersion = sendingMaxGuaranteedDbVersion;
      // The site's record is updated in place before onComplete runs, so the next send starts from
      // the guaranteed version.
      siteVersion.maxVersion = sendingMaxGuaranteedDbVersion;
      onComplete.run();
      LOG.info(
          "Sending %s %s to site %s (%s->%s, ver %s)",
          chunk.getCount(), getDataType(), siteName,
          sendingMinDbVersion, sendingMaxDetectedDbVersion, sendingMaxGuaranteedDbVersion);
      // Cleared only after logging, because the log line reads the detected version.
      sendingMaxDetectedDbVersion = -1;
    }

    ConfigurationMetadata data = new ConfigurationMetadata();
    chunk.addToConfig(data, completesReplicationToVersion);
    return data;
  }

  /**
   * One fetched page: whether it ends the data, the last id for continuing, the row count for
   * logging, and how to write it into the config with an optional completion version.
   */
  protected interface GetChunkResult {
    boolean isAllDataRetrieved();

    long getLastIdRetrieved();

    int getCount();

    void addToConfig(ConfigurationMetadata config, Long completesReplicationToVersion);
  }
}
