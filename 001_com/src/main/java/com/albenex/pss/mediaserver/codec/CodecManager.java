/*
 * Keeps a pool of codec-server worker processes and hands out codec sessions from the least loaded
 * one. All configured workers are started in the constructor, and hardware capabilities are
 * computed once afterwards. Each allocation prunes retired workers, scores the ones still
 * accepting work, and adds a replacement when fewer usable workers exist than configured. Worker
 * creation and the hardware check share one mutex so they never overlap, and close shuts every
 * worker down before waiting for each to finish.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.CodecHardwareCapabilities;
import com.albenex.pss.mediaserver.DesiredCodecHardwareCapabilities;
import com.albenex.pss.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Collection of multiple codec-server processes.
 */
public class CodecManager implements Closeable {
  private static final Log LOG = Log.makeLog();

  private final int numCodecWorkers;
  private final String codecServerExe;
  private final String fontDir;
  private final boolean verbose;
  /**
   * A copy-on-write list, so loops iterate a snapshot and retired workers can be removed in the
   * middle of the allocation loop without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<CodecServerHolder> workers = new CopyOnWriteArrayList<>();
  private final Object createWorkerMutex = new Object();
  private final PlaybackSourceBitrateOptions sourceBitrateOptions;
  private final AgcFilterGenerator agcFilterGenerator;
  private final boolean canvasPlayerUseSourceDimension;

  private final CodecHardwareCapabilities codecHardwareCapabilities;

  /**
   * Creates codecServer processes and checks hardware acceleration capabilities.
   */
  public CodecManager(int numWorkers, String codecServerExe, String fontDir, DesiredCodecHardwareCapabilities desiredCaps,
      boolean verbose, PlaybackSourceBitrateOptions sourceBitrateOptions, AgcFilterGenerator agcFilterGenerator,
      boolean canvasPlayerUseSourceDimension) {
    this.numCodecWorkers = numWorkers;
    this.codecServerExe = codecServerExe;
    this.fontDir = fontDir;
    this.verbose = verbose;
    this.sourceBitrateOptions = sourceBitrateOptions;
    this.agcFilterGenerator = agcFilterGenerator;
    this.canvasPlayerUseSourceDimension = canvasPlayerUseSourceDimension;

    // Creates codec server processes
    for (int i = 0; i < numWorkers; ++i) {
      workers.add(new CodecServerHolder(codecServerExe, fontDir, verbose));
    }
    // Checks codecServer hardware capabilities
    codecHardwareCapabilities = computeCodecHardwareCapabilities(desiredCaps);
  }

  /**
   * @see {@link CodecServerHardwareCapabilitiesChecker}
   */
  private CodecHardwareCapabilities computeCodecHardwareCapabilities(DesiredCodecHardwareCapabilities desiredCodecHardwareCapabilities) {
    // Triggers hardware capabilities check; synchronized to allow only one check at a time.
    synchronized (createWorkerMutex) {
      // Without a configured hardware acceleration request, default capabilities are returned and
      // no checker process is started.
      if (desiredCodecHardwareCapabilities == null || !desiredCodecHardwareCapabilities.hardwareAccelerationConfigured) {
        return new CodecHardwareCapabilities();
      }
      CodecServerHardwareCapabilitiesChecker hardwareCheck = new CodecServerHardwareCapabilitiesChecker(codecServerExe, fontDir,
          desiredCodecHardwareCapabilities.nvencSessionLimit);
      final CodecHardwareCapabilities computedCapabilities = hardwareCheck.computeHardwareCaps();
      LOG.info("Codec server hardware capabilities: %s", computedCapabilities);
      return computedCapabilities;
    }
  }

  /**
   * Reflects the configured count, not how many workers are currently alive.
   */
  public boolean hasWorkers() {
    return numCodecWorkers > 0;
  }

  @Override
  public void close() {
    for (CodecServerHolder worker : workers) {
      worker.close();
    }
    // All workers are told to close before any wait begins, so their shutdowns run side by side
    // rather than one after another.
    for (CodecServerHolder worker : workers) {
      worker.awaitShutdown();
    }
  }

  public List<String> getStatusString() {
    ArrayList<String> result = new ArrayList<>();
    for (CodecServerHolder worker : workers) {
      result.add("Worker " + worker.toString());
      result.addAll(worker.getResourcePool().getStatusString());
    }
    return result;
  }

  public void freeIdleContexts(Predicate<CodecWorkerResource> predicate) {
    for (CodecServerHolder worker : workers) {
      worker.getResourcePool().freeIdleContexts(predicate);
    }
  }

  /**
   * Fails with an Error when the pool is configured empty. Otherwise it retries up to ten times,
   * because an attempt yields null when no worker could be chosen or created.
   */
  public CodecSession allocateCodec(int staticCost, int initialDynamicCost) {
    if (numCodecWorkers == 0) {
      throw new Error("no codec workers configured");
    }
    for (int i = 0; i < 10; ++i) {
      CodecSession worker = attemptToAllocateWorker(staticCost, initialDynamicCost);
      if (worker != null) {
        return worker;
      }
    }
    throw new Error("Failed to allocate worker after 10 attempts");
  }

  private CodecSession attemptToAllocateWorker(int staticCost, int initialDynamicCost) {
    CodecServerHolder bestWorker = null;
    int bestWorkerLoad = 0;
    int usableWorkers = 0;

    // Gets the least loaded available codecServer
    for (CodecServerHolder worker : workers) {
      // Retired workers are dropped from the pool here; nothing else removes them.
      if (worker.isRetired()) {
        workers.remove(worker);
        continue;
      }
      if (worker.acceptingNewCodecAllocations()) {
        ++usableWorkers;
        int workerLoad = scoreWorkerForAllocation(staticCost, worker);
        if (bestWorker == null || workerLoad < bestWorkerLoad) {
          bestWorker = worker;
          bestWorkerLoad = workerLoad;
        }
      }
    }

    // Creates a new worker process if available codecServer list size does not meet required number of codec workers
    if (usableWorkers < numCodecWorkers) {
      // A new worker is used only when no existing worker qualified; otherwise it just joins the
      // pool for later allocations.
      CodecServerHolder newWorker = attemptToCreateAnotherWorker();
      if (bestWorker == null) {
        // newly created worker is the only choice
        bestWorker = newWorker;
      }
    }

    // Allocates a session from the chosen worker
    if (bestWorker != null) {
      return bestWorker.allocCodecSession(staticCost, initialDynamicCost);
    }
    return null;
  }

  /**
   * Lower is better. The dynamic cost is counted twice, not-ready workers get 100 added, and
   * static cost is weighted ten times when the new allocation carries a static cost. Example:
   * dynamic 5, static 3, ready: 40 with a nonzero static cost, 13 with zero.
   */
  private int scoreWorkerForAllocation(int staticCost, CodecServerHolder worker) {
    int workerLoad = worker.getDynamicAllocationCost();
    if (!worker.isReady()) {
      workerLoad += 100; // penalize workers that are not ready yet
    }
    // if the new allocation won't be reused, then weigh even lighter on static cost
    if (staticCost == 0) {
      workerLoad += worker.getStaticAllocationCost() + worker.getDynamicAllocationCost();
    } else {
      // weigh already created static allocations as being very busy
      workerLoad += worker.getStaticAllocationCost() * 10 + worker.getDynamicAllocationCost();
    }
    return workerLoad;
  }

  private CodecServerHolder attemptToCreateAnotherWorker() {
    synchronized (createWorkerMutex) {
      // This may be redundant; maybe a worker was created while we were waiting for lock
      if (getUsableWorkersCount() < numCodecWorkers) {
        // create another worker
        CodecServerHolder newWorker = new CodecServerHolder(codecServerExe, fontDir, verbose);
        workers.add(newWorker);
        return newWorker;
      } else {
        return null;
      }
    }
  }

  private int getUsableWorkersCount() {
    int usableWorkers = 0;
    for (CodecServerHolder worker : workers) {
      if (worker.acceptingNewCodecAllocations()) {
        ++usableWorkers;
      }
    }
    return usableWorkers;
  }

  public CodecHardwareCapabilities getCodecHardwareCapabilities() {
    return codecHardwareCapabilities;
  }

  public PlaybackSourceBitrateOptions getSourceBitrateOptions() {
    return sourceBitrateOptions;
  }

  public AgcFilterGenerator getAgcFilterGenerator() {
    return agcFilterGenerator;
  }

  public boolean isUseSourceDimension() {
    return canvasPlayerUseSourceDimension;
  }
}
