/*
 * Runs one Rekognition video analysis: a subclass starts the job, then a single-thread scheduler
 * polls for its result while the calling thread blocks in the manager on a latch. On success every
 * result page is gathered, serialized to JSON with Gson and stored on the job. A failure status or
 * any thrown error stores an error message instead. Each ending path stops the poller and counts
 * the latch down once.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisProcess;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.S3Object;

public abstract class AWSAnalysisProcessor {

  /**
   * One page of a Rekognition result, so the poller treats every analysis type the same way.
   */
  public interface Result {
    String getStatus();
    String getNextToken();
    String getStatusMessage();
    List<?> getData();
  }

  private static final int REKOGNITION_POLL_RATE = 5; // seconds
  protected final AWSAnalysisServiceManager manager;
  final RekognitionClient rekognitionClient;
  protected final S3Object video;
  private CountDownLatchWithShutdown latch;

  public AWSAnalysisProcessor(AWSAnalysisServiceManager manager, RekognitionClient rekognitionClient, String bucket, String inputPath) {
    this.manager = manager;
    this.rekognitionClient = rekognitionClient;
    video = S3Object.builder().bucket(bucket).name(inputPath).build();
  }

  public void run(final ComputerAnalysisProcess process,
      final ComputerAnalysisJob job) {
    process.updateJobState(ComputerAnalysisJob.AnalysisState.ANALYSING);
    // A new latch with count one is made on each run, before start() and before polling begins.
    latch = manager.newCountDownLatch(1);
    start();
    final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    // The first poll runs immediately; each later poll starts REKOGNITION_POLL_RATE seconds after
    // the previous one ends.
    executorService.scheduleWithFixedDelay(new Runnable() {

      @Override
      public void run() {
        try {
          Result result = getResult(null);
          switch(result.getStatus()) {
            case "SUCCEEDED":
              List<Object> data = new LinkedList<>(result.getData());
              String nextToken = result.getNextToken();
              // The first page is fetched with a null token; each later page is appended in order
              // until the token comes back null.
              while (nextToken != null) {
                result = getResult(nextToken);
                data.addAll(result.getData());
                nextToken = result.getNextToken();
              }
              final GsonBuilder gb = new GsonBuilder();
              final Gson gson = gb.create();
              job.setAnalysisData(gson.toJson(data));
              executorService.shutdownNow();
              latch.countDown();
            break;
            case "FAILED":
              job.setErrorMessage(result.getStatusMessage());
              executorService.shutdownNow();
              latch.countDown();
            break;
            case "IN_PROGRESS":
             break;
             default:
              // The thrown exception is caught below and becomes the job's error message.
              throw new IllegalArgumentException("Unknown status : " + result.getStatus());
          }
        } catch (@SuppressWarnings("hiding") Throwable e) {
          job.setErrorMessage(e.getLocalizedMessage());
          executorService.shutdownNow();
          latch.countDown();
        }
      }}, 0, REKOGNITION_POLL_RATE, TimeUnit.SECONDS);
    manager.waitForCompletion(process, job, latch);
  }

  /**
   * start must prepare whatever getResult needs; getResult(null) returns the first page.
   */
  public abstract void start();
  public abstract Result getResult(String nextToken);
}
