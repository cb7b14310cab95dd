/*
 * Builds AWS SDK clients that authenticate with a static key and secret in a named region, plus
 * helpers that subscribe an SQS queue to an SNS topic and start a background worker reading that
 * queue. Each call creates a new client or worker; nothing is cached. supportedRegions lists
 * regions that offer both Elastic Transcoder and Rekognition.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import com.albenex.pss.manager.logic.computeranalysis.sqs.SqsQueueNotificationWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elastictranscoder.ElasticTranscoderClient;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.SubscribeRequest;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

public class AWSServiceFactory {

  /**
   * The S3 client is asynchronous and uses the Netty non-blocking HTTP client; its credentials are
   * built inline the same way getCredentialsProvider builds them.
   */
  public S3AsyncClient s3Client(String apiKey, String apiSecret, String region) {
    return S3AsyncClient.builder()
        .httpClient(NettyNioAsyncHttpClient.create())
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(apiKey, apiSecret)))
        .region(Region.of(region))
        .build();
  }

  /**
   * The transfer manager runs its work on the given executor and reuses the given S3 client; both
   * stay owned by the caller.
   */
  public S3TransferManager transferManager(S3AsyncClient s3Client, ExecutorService executorService) {
    return S3TransferManager.builder().s3Client(s3Client).executor(executorService).build();
  }

  public SnsClient snsClient(String apiKey, String apiSecret, String region) {
    return SnsClient.builder()
        .credentialsProvider(getCredentialsProvider(apiKey, apiSecret))
        .region(Region.of(region))
        .build();
  }

  public SqsClient sqsClient(String apiKey, String apiSecret, String region) {
    return SqsClient.builder()
        .credentialsProvider(getCredentialsProvider(apiKey, apiSecret))
        .region(Region.of(region))
        .build();
  }

  public ElasticTranscoderClient transcoderClient(String apiKey, String apiSecret, String region) {
    return ElasticTranscoderClient.builder()
        .credentialsProvider(getCredentialsProvider(apiKey, apiSecret))
        .region(Region.of(region))
        .build();
  }

  public RekognitionClient rekognitionClient(String apiKey, String apiSecret, String region) {
    return RekognitionClient.builder()
        .credentialsProvider(getCredentialsProvider(apiKey, apiSecret))
        .region(Region.of(region))
        .build();
  }

  /**
   * Shared by the synchronous clients so they use the same static key and secret pair.
   */
  private AwsCredentialsProvider getCredentialsProvider(String apiKey, String apiSecret) {
    return StaticCredentialsProvider.create(AwsBasicCredentials.create(apiKey, apiSecret));
  }

  /**
   * An SNS subscription needs the queue's ARN, but the caller supplies the queue URL, so the
   * QueueArn attribute is looked up first.
   */
  public void subscribeQueue(SnsClient snsClient, SqsClient sqsClient, String topicArn, String queueUrl) {
    GetQueueAttributesRequest queueAttrsReq = GetQueueAttributesRequest.builder()
        .attributeNamesWithStrings("QueueArn")
        .queueUrl(queueUrl)
        .build();
    GetQueueAttributesResponse queueAttrsResult = sqsClient.getQueueAttributes(queueAttrsReq);
    Map<String, String> attrs = queueAttrsResult.attributesAsStrings();
    String queueArn = attrs.get("QueueArn");
    // returnSubscriptionArn(true) asks SNS to return the subscription ARN even before
    // confirmation; the subscribe response is not used here.
    SubscribeRequest subscribeReq = SubscribeRequest.builder()
        .protocol("sqs")
        .endpoint(queueArn)
        .returnSubscriptionArn(true)
        .topicArn(topicArn)
        .build();
    snsClient.subscribe(subscribeReq);
  }

  /**
   * The worker starts on its own daemon thread, so it does not keep the JVM alive; the thread is
   * named after its id, and the worker is already running when returned.
   */
  public SqsQueueNotificationWorker sqsQueueNotificationWorker(SqsClient sqsClient, String queueUrl) {
    SqsQueueNotificationWorker worker = new SqsQueueNotificationWorker(sqsClient, queueUrl);
    Thread notificationThread = new Thread(worker);
    notificationThread.setName("sqs-queue-" + notificationThread.getId());
    notificationThread.setDaemon(true);
    notificationThread.start();
    return worker;
  }

  /**
   * Checks every region the SDK knows against the metadata of both services and returns the region
   * ids that appear in both.
   */
  public static List<String> supportedRegions()  {
    List<String> regions = new ArrayList<>();
    List<Region> allRegions = Region.regions();
    allRegions.forEach(
        region -> {
          if (ElasticTranscoderClient.serviceMetadata().regions().contains(region)
            && RekognitionClient.serviceMetadata().regions().contains(region)) {
            regions.add(region.id());
          }
        });
    return regions;
  }
}
