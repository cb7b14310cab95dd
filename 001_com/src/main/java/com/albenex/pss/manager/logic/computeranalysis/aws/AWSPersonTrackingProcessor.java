/*
 * Person-tracking analysis: the constructor builds one start request pointing at the S3 video,
 * with an SNS topic and role for completion notices. start submits it and keeps the response,
 * whose job id every getResult call uses. Each Result wraps a single GetPersonTracking response
 * and exposes its person entries as data.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import java.util.List;

import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.GetPersonTrackingRequest;
import software.amazon.awssdk.services.rekognition.model.GetPersonTrackingResponse;
import software.amazon.awssdk.services.rekognition.model.NotificationChannel;
import software.amazon.awssdk.services.rekognition.model.StartPersonTrackingRequest;
import software.amazon.awssdk.services.rekognition.model.StartPersonTrackingResponse;
import software.amazon.awssdk.services.rekognition.model.Video;

public class AWSPersonTrackingProcessor extends AWSAnalysisProcessor {
  StartPersonTrackingRequest request;
  StartPersonTrackingResponse startResult;

  public AWSPersonTrackingProcessor(AWSAnalysisServiceManager manager, RekognitionClient rekognitionClient, String bucket, String inputPath,
      String topicArn, String rekognitionArn) {
    super(manager, rekognitionClient, bucket, inputPath);
    request = StartPersonTrackingRequest.builder()
        .video(Video.builder().s3Object(video).build())
        .notificationChannel(NotificationChannel.builder().snsTopicArn(topicArn).roleArn(rekognitionArn).build())
        .build();
  }

  @Override
  public void start() {
    // start must run before getResult, because getResult reads the job id from startResult.
    startResult = rekognitionClient.startPersonTracking(request);
  }

  @Override
  public Result getResult(String nextToken) {
    // This local builder shadows the request field; a non-null token selects a later page.
    GetPersonTrackingRequest.Builder request = GetPersonTrackingRequest.builder().jobId(startResult.jobId());
    if (nextToken != null) {
      request.nextToken(nextToken);
    }
    final GetPersonTrackingResponse result = rekognitionClient.getPersonTracking(request.build());
    // The wrapper reads every value from the one response captured above.
    return new Result() {
      @Override
      public String getStatus() {
        return result.jobStatusAsString();
      }

      @Override
      public String getNextToken() {
        return result.nextToken();
      }

      @Override
      public String getStatusMessage() {
        return result.statusMessage();
      }

      @Override
      public List<?> getData() {
        return result.persons();
      }};
  }
}
