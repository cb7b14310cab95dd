/*
 * Long-polls a queue for transcoding job notifications on the thread that runs it and passes each
 * parsed notification to every registered handler. The handler list is copy-on-write, so handlers
 * may be added or removed from other threads mid-poll, and the volatile shutdown flag is checked
 * between receives and between messages. A message is deleted after handling unless a handler
 * threw.
 */
package com.albenex.pss.manager.logic.computeranalysis.sqs;

import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;

/**
 * Polls a queue for job status notifications and hands each one to every registered handler,
 * until shut down. A message is deleted from the queue once handled, or when it can't be read.
 */
public class SqsQueueNotificationWorker implements Runnable {
    private static final Log LOG = Log.makeLog();

    /**
     * Long-poll wait per receive call, and also the back-off in seconds after a polling error.
     */
    private static final int WAIT_TIME_SECONDS = 10;

    private final SqsClient sqsClient;
    private final String queueUrl;
    private final List<JobStatusNotificationHandler> handlers = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private volatile boolean shutdown;

    public SqsQueueNotificationWorker(SqsClient sqsClient, String queueUrl) {
        this.sqsClient = sqsClient;
        this.queueUrl = queueUrl;
    }

    public void addHandler(JobStatusNotificationHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(JobStatusNotificationHandler handler) {
        handlers.remove(handler);
    }

    public void shutdown() {
        shutdown = true;
    }

    @Override
    public void run() {
        // Built once and reused: each receive returns at most 10 messages and waits up to
        // WAIT_TIME_SECONDS for one to arrive.
        ReceiveMessageRequest request = ReceiveMessageRequest.builder()
            .queueUrl(queueUrl)
            .maxNumberOfMessages(10)
            .waitTimeSeconds(WAIT_TIME_SECONDS)
            .build();

        while (!shutdown) {
            try {
                for (Message message : sqsClient.receiveMessage(request).messages()) {
                    // Once shutdown is seen, the rest of the batch is left on the queue undeleted.
                    if (shutdown) {
                        return;
                    }
                    handleMessage(message);
                }
            } catch (Throwable t) {
                // Once shut down, a failed receive ends the loop quietly instead of being logged
                // and retried.
                if (shutdown) {
                    return;
                }
                LOG.error(t, "Error polling notification queue %s", queueUrl);
                try {
                    // Waits 10 seconds before the next receive so that a lasting failure does not
                    // spin; an interrupt ends the worker.
                    Thread.sleep(WAIT_TIME_SECONDS * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void handleMessage(Message message) {
        // Starts true so that unreadable messages and notifications with no job id are deleted
        // too; only a throwing handler clears it.
        boolean handled = true;
        try {
            JobStatusNotification notification = parse(message.body());
            if (notification != null && notification.getJobId() != null) {
                for (JobStatusNotificationHandler handler : handlers) {
                    try {
                        handler.handle(notification);
                    } catch (Exception e) {
                        // The remaining handlers still run, but the message is not deleted, so it
                        // can be received again.
                        handled = false;
                        LOG.error(e, "Error handling notification %s", message.messageId());
                    }
                }
            }
        } catch (Exception e) {
            // A body that is not JSON or not a JSON object lands here; handled is still true, so
            // the message is deleted.
            LOG.warn("Ignoring unreadable notification %s: %s", message.messageId(), e.getMessage());
        } finally {
            if (handled) {
                sqsClient.deleteMessage(DeleteMessageRequest.builder().queueUrl(queueUrl).receiptHandle(message.receiptHandle()).build());
            }
        }
    }

    /**
     * A message that came through a topic is wrapped in an envelope whose "Message" holds the
     * notification as a string; a raw message is the notification itself.
     */
    JobStatusNotification parse(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        JsonElement inner = json.get("Message");
        if (inner != null && inner.isJsonPrimitive()) {
            json = JsonParser.parseString(inner.getAsString()).getAsJsonObject();
        }
        return gson.fromJson(json, JobStatusNotification.class);
    }
}
