/*
 * Caches one metadata fetch per source and hands its outcome to every caller that asks.
 * withMetadata either runs a task at once with the stored metadata or stored error, or queues it;
 * the first caller to queue starts fetchMetadata, and later callers only queue. The subclass's
 * fetcher must end by calling gotMetadata, which records the outcome under the mutex, detaches the
 * queue and runs the queued tasks outside the lock. A stored error is served for 3000 ms, after
 * which the next call starts a new fetch.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.util.ArrayList;

public abstract class BaseUnindexedFileVideoSource implements RandomAccessVideoSource {
  protected MediaServerStream stream;
  protected VideoSourceExternalMetadata externalMetadata;
  protected Object mutex = new Object();
  private ArrayList<WithMetadataTask> metadataHandlers = new ArrayList<>();
  private boolean fetchingMetadata;
  private VideoSourceMetadata metadata;
  private String metadataError;
  private long failTime;

  /** Fetches and parses metadata of an unindexed file video source. When done, the
   * fetcher calls gotMetadata() with the result and any error. */
  protected abstract void fetchMetadata(Metrics metrics);

  protected BaseUnindexedFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata) {
    this.stream = stream;
    this.externalMetadata = externalMetadata;
  }

  @Override
  public String toString() {
    return stream.toString();
  }

  @Override
  public void close() {
    stream.close();
  }

  @Override
  public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
    withMetadata((meta, error) -> vmr.receiveMeta(
            meta != null ? meta.edit().externalMetadata(externalMetadata).toMeta() : null,
            error, flags & CONTENT_OPTIONS), metrics);
  }

  protected void withMetadata(WithMetadataTask task, Metrics metrics) {
    boolean call = false;
    boolean fetch = false;
    synchronized (mutex) {
      // A failure blocks refetching for 3000 ms: with failTime 10000, a call at 12000 gets the
      // stored error, while a call at 13000 queues and fetches again.
      if (metadata == null && (metadataError == null || failTime + 3000 <= System.currentTimeMillis())) {
        // fetch metadata otherwise
        if (!fetchingMetadata) {
          fetchingMetadata = true;
          fetch = true;
        }
        // The task is queued before fetchMetadata runs, so a fetcher that calls gotMetadata
        // synchronously still delivers to it.
        metadataHandlers.add(task);
      } else {
        call = true;
      }
    }
    // The fetch starts outside the mutex, so the lock is not held while the subclass reads the
    // stream.
    if (fetch) {
      fetchMetadata(metrics);
    }
    if (call) {
      task.run(metadata, metadataError);
    }
  }

  protected void gotMetadata(VideoSourceMetadata metadata, String error) {
    ArrayList<WithMetadataTask> metadataHandlers;
    synchronized (mutex) {
      // metadata must be non-null even when an error is reported, because its fields are read
      // here; a result with neither video nor audio counts as a failure.
      if (metadata.video == null && metadata.audio == null && error == null) {
        error = "No metadata found";
      }
      fetchingMetadata = false;
      // Success leaves metadataError null, which stops the retry timer from applying.
      metadataError = error;
      if (error != null) {
        failTime = System.currentTimeMillis();
      } else {
        this.metadata = metadata;
      }
      // The queue is swapped for a fresh list, so tasks added while the handlers run start a new
      // round; the handlers get the metadata argument even on error.
      metadataHandlers = this.metadataHandlers;
      this.metadataHandlers = new ArrayList<>();
    }
    for (var task : metadataHandlers) {
      task.run(metadata, metadataError);
    }
  }

  public interface WithMetadataTask {
    void run(VideoSourceMetadata meta, String error);
  }
}
