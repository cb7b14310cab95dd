/*
 * Keeps one tenant's service bus clients current and routes traffic both ways. Two fixed-rate
 * tasks check each token and call a refresh method, whose AtomicBoolean lets only one update per
 * client run at a time; the update asks the logic for a token, builds and installs the new client,
 * and only then closes the old one. Received messages are parsed as stream commands, matched by
 * customer id and device serial to a registered listener, and run on the executor. Outgoing
 * responses and errors are serialized to JSON, sent on the current sender, and reported to a
 * ResultHandler.
 */
package com.albenex.pss.manager.logic.ccaware.servicebus;

import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusErrorContext;
import com.azure.messaging.servicebus.ServiceBusMessage;
import com.azure.messaging.servicebus.ServiceBusProcessorClient;
import com.azure.messaging.servicebus.ServiceBusReceivedMessage;
import com.azure.messaging.servicebus.ServiceBusSenderAsyncClient;
import com.azure.messaging.servicebus.models.ServiceBusReceiveMode;
import com.albenex.pss.manager.logic.ccaware.CCAwareLogic;
import com.albenex.pss.manager.logic.ccaware.CCInstance;
import com.albenex.pss.manager.logic.ccaware.device.CCAwareDeviceProxyListener;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandAdto;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandErrorAdto;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandReponseType;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandResponseAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.AccessType;
import com.albenex.pss.manager.logic.ccaware.model.token.ResourceType;
import com.albenex.pss.manager.logic.ccaware.model.token.SasToken;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import reactor.core.publisher.Mono;

/**
 * The ServiceBusHandler manages the receipt and sending of Aware service bus messages for a single tenant.
 *
 * The ServiceBusHandler holds two clients. The first is a ServiceBusProcessorClient which listens for messages on a topic subscription.
 * The second is a ServiceBusSenderAsyncClient which sends messages to a queue.
 *
 * Both clients have specific tokens (processorToken and senderToken) because we do not want the processor to send messages and vice versa.
 *
 * Every 5 minutes each token is checked and its client is recreated with a new token if the token is missing or expires within 10 minutes.
 */

public class ServiceBusHandler {
    private static final Log LOG = Log.makeLog();

    /**
     * Supplies tokens through getSasToken, whose callback carries the result.
     */
    private final CCAwareLogic logic;
    /**
     * Shared executor for the refresh checks, token updates, retries and listener calls.
     */
    private final ScheduledExecutorService executor;
    private final CCInstance instance;

    /**
     * Null until the first send token arrives; replaced with senderToken in updateSender and read
     * by sendMessage and sendError.
     */
    private ISenderClient sender;
    private SasToken senderToken;

    /**
     * Null until the first listen token arrives; replaced with processorToken in updateProcessor.
     */
    private IProcessorClient processor;
    private SasToken processorToken;

    /**
     * Set while an update is pending and cleared only when it succeeds, so retries keep it set and
     * refresh checks meanwhile do not start a second update.
     */
    private final AtomicBoolean gettingSender = new AtomicBoolean();
    private final AtomicBoolean gettingProcessor = new AtomicBoolean();

    /**
     * Once set, token callbacks that arrive late return without building clients.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Kept so close can cancel the fixed-rate checks.
     */
    private ScheduledFuture<?> processorRefresh;
    private ScheduledFuture<?> senderRefresh;

    /**
     * Keyed by device serial number; a command's deviceId is looked up here.
     */
    private final Map<String, CCAwareDeviceProxyListener> listeners = new ConcurrentHashMap<>();


    private final Object listenersLock = new Object();

    public ServiceBusHandler(CCAwareLogic logic, ScheduledExecutorService executor, CCInstance instance) {
        this.logic = logic;
        this.executor = executor;
        this.instance = instance;
        // Scheduling starts in the constructor, so the first token checks run at once on the
        // executor.
        init();
    }

    void init() {
        // Runs now and every 5 minutes; a null token means no processor yet. Example: a token 12
        // minutes from expiry is left alone, but 5 minutes later it is 7 minutes away and triggers
        // a refresh.
        processorRefresh = executor.scheduleAtFixedRate(() -> {
            if (processorToken == null || processorToken.willExpireWithinMins(10))
                refreshProcessor();
        }, 0, 5, TimeUnit.MINUTES);

        // Same check for the send token, on its own schedule.
        senderRefresh = executor.scheduleAtFixedRate(() -> {
            if (senderToken == null || senderToken.willExpireWithinMins(10))
                refreshSender();
        }, 0, 5, TimeUnit.MINUTES);
    }

    private void refreshSender() {
        // getAndSet returns the old value, so only the caller that flips false to true submits an
        // update; the others return.
        if (gettingSender.getAndSet(true))
            return;
        executor.submit(this::updateSender);
    }

    void refreshProcessor() {
        if (gettingProcessor.getAndSet(true))
            return;
        executor.submit(this::updateProcessor);
    }

    /**
     * Obtain an Aware token for the processor, stop the current processor and create a new one
     */
    void updateProcessor() {
        // Asks for a listen token for this instance; the callback may run on another thread.
        logic.getSasToken(instance, ResourceType.servicebus, AccessType.listen, result -> {
            // After close, the token is dropped and no new processor is started.
            if (closed.get())
                return;
            if (result.failed()) {
                LOG.warn("Failed to acquire token for service bus processor. Rescheduling...");
                // Retries in 10 seconds with gettingProcessor still set, so the 5-minute checks do
                // not start a parallel update.
                executor.schedule(this::updateProcessor, 10, TimeUnit.SECONDS);
                return;
            }
            SasToken sasToken = result.result().token;
            IProcessorClient newProcessor = buildServiceBusProcessorClient(sasToken);
            IProcessorClient oldProcessor = processor;
            // The new processor is installed and started before the old one is closed, so the two
            // run side by side for a short overlap rather than leaving a gap.
            processor = newProcessor;
            processorToken = sasToken;
            LOG.info("starting processor");
            processor.start();
            if (oldProcessor != null)
                oldProcessor.close();
            // Cleared last, so a later refresh can begin only after the swap is done.
            gettingProcessor.set(false);
        });
    }

    IProcessorClient buildServiceBusProcessorClient(SasToken sasToken) {
        // Listens on the topic named by the token's resource, with its subscription. PEEK_LOCK
        // with auto-complete off keeps each message locked until processMessage calls complete or
        // abandon; the SDK context is wrapped in IReceivedMessageContext before being passed on.
        ServiceBusProcessorClient client = new ServiceBusClientBuilder()
                .connectionString(sasToken.toConnectionString())
                .processor()
                .topicName(sasToken.resourceName())
                .subscriptionName(sasToken.subscriptionName())
                .receiveMode(ServiceBusReceiveMode.PEEK_LOCK)
                .disableAutoComplete()
                .processMessage(context -> processMessage(new IReceivedMessageContext() {
                    @Override
                    public ServiceBusReceivedMessage getMessage() {
                        return context.getMessage();
                    }

                    @Override
                    public void complete() {
                        context.complete();
                    }

                    @Override
                    public void abandon() {
                        context.abandon();
                    }
                }))
                .processError(this::processError)
                .buildProcessorClient();
        // Thin wrapper, so updateProcessor and close see only IProcessorClient.
        return new IProcessorClient() {
            @Override
            public void start() {
                client.start();
            }

            @Override
            public void close() {
                client.close();
            }
        };
    }

    /**
     * Obtain an Aware token for the sender, stop the current sender and create a new one
     */
    void updateSender() {
        // Same flow as updateProcessor but with a send token; a sender needs no start step.
        logic.getSasToken(instance, ResourceType.servicebus, AccessType.send, result -> {
            if (closed.get())
                return;
            if (result.failed()) {
                LOG.warn("Failed to acquire token for service bus sender. Rescheduling...");
                // Retries in 10 seconds with gettingSender still set.
                executor.schedule(this::updateSender, 10, TimeUnit.SECONDS);
                return;
            }
            SasToken sasToken = result.result().token;
            ISenderClient newSender = buildServiceBusSenderClient(sasToken);
            ISenderClient oldSender = sender;
            // The field points at the new sender before the old one is closed.
            sender = newSender;
            senderToken = sasToken;
            if (oldSender != null)
                oldSender.close();
            gettingSender.set(false);
        });
    }

    ISenderClient buildServiceBusSenderClient(SasToken sasToken) {
        // Builds an async sender for the queue named by the token's resource.
        ServiceBusSenderAsyncClient client = new ServiceBusClientBuilder()
                .connectionString(sasToken.toConnectionString())
                .sender()
                .queueName(sasToken.resourceName())
                .buildAsyncClient();

        return new ISenderClient() {
            @Override
            public void close() {
                client.close();
            }

            @Override
            public Mono<Void> sendMessage(ServiceBusMessage message) {
                return client.sendMessage(message);
            }
        };
    }

    /**
     * Stops the scheduled refresh tasks and closes the processor and the sender.
     */
    public void close() {
        // Set first, so token callbacks still in flight do nothing.
        closed.set(true);
        // cancel(false) lets a check already running finish.
        if (processorRefresh != null)
            processorRefresh.cancel(false);
        if (senderRefresh != null)
            senderRefresh.cancel(false);
        // Clients are closed only after the refresh tasks are cancelled.
        if (processor != null)
            processor.close();
        if (sender != null)
            sender.close();
    }

    /**
     * A second listener for the same serial number replaces the first.
     */
    public void addMessageListener(DeviceController device, CCAwareDeviceProxyListener listener) {
        synchronized (listenersLock) {
            listeners.put(device.getSerialNumber(), listener);
        }
    }

    /**
     * Commands for this device that arrive afterwards find no listener and are abandoned.
     */
    public synchronized void removeMessageListener(DeviceController device) {
        synchronized (listenersLock) {
            listeners.remove(device.getSerialNumber());
        }
    }

    String getMessageBody(IReceivedMessageContext context) {
        return context.getMessage().getBody().toString();
    }

    void processMessage(IReceivedMessageContext context) {
        try {
            String body = getMessageBody(context);
            // Bad JSON throws here and the message is abandoned below.
            StreamCommandAdto command = MetadataGsonBuilder.getCCAwareGson().fromJson(body, StreamCommandAdto.class);

            // Only commands for this instance's customer and a registered device serial are
            // handled; anything else falls through to abandon.
            if (StringUtil.areEqual(this.instance.getCustomerId(), command.customerId)) {
                CCAwareDeviceProxyListener listener = listeners.get(command.deviceId);
                if (listener != null) {
                    // The listener call runs on the executor, so the message is completed once the
                    // work is handed off, not when the listener finishes; a failure inside the
                    // listener is only logged.
                    executor.submit(() -> {
                        try {
                            // A null requestType makes the switch throw inside the task, which is
                            // caught and logged while the message is still completed.
                            switch (command.requestType) {
                                case Stream:
                                    // A Stream command with data starts or stops streaming
                                    // according to videoStreamingEnabled.
                                    if (command.requestData != null) {
                                        if (command.requestData.videoStreamingEnabled)
                                            listener.stream(command.requestData);
                                        else
                                            listener.stopStream(command.requestData);
                                        break;
                                    }
                                    LOG.warn("Missing request data in command for device %s", command.deviceId);
                                    // falls through to a presence request
                                case PresenceRequest:
                                    listener.presenceRequest();
                                    break;
                                // requestData is passed as is, even when null.
                                case SdpAnswer:
                                    listener.sdpAnswer(command.requestData);
                                    break;
                            }
                        } catch (Throwable t) {
                            LOG.error(t, "Failed to process Aware service bus message");
                        }
                    });
                    LOG.info("Processed %s message for device %s", command.requestType, command.deviceId);
                    context.complete();
                    return;
                }
            }

        } catch (Throwable e) {
            LOG.warn("Unable to parse message : %s", e.getMessage());
        }
        // Reached for other customers, unknown devices and parse failures; abandon releases the
        // lock so the message can be delivered again.
        context.abandon();
    }

    void processError(ServiceBusErrorContext context) {
        // Only logs; no client is rebuilt here, and the refresh checks continue on their schedule.
        LOG.warn("Service bus processor raised an error : %s", context.getException().getMessage());
    }

    /**
     * Builds a response for this instance's customer and sends it as JSON. The sender is read
     * without a null check, so it must already have been built by updateSender.
     */
    public void sendMessage(StreamCommandReponseType responseType, String deviceSerial, String cameraId, String data, ResultHandler<Void> handler) {
        StreamCommandResponseAdto response = new StreamCommandResponseAdto();
        response.responseType = responseType;
        response.responseData = data;
        response.customerId = instance.getCustomerId();
        response.deviceId = deviceSerial;
        response.cameraId = cameraId;

        ServiceBusMessage message = new ServiceBusMessage(MetadataGsonBuilder.getCCAwareGson().toJson(response));
        // Nothing is sent until subscribe; onNext is empty because the Mono carries no value, and
        // the handler gets a failed result on error or a succeeded result on completion.
        sender.sendMessage(message).subscribe(unused -> {
        }, error -> handler.handle(AsyncResult.failedResult(error)), () -> handler.handle(AsyncResult.succeededResult()));
    }

    /**
     * Sends an error as a CommandResponse with data OK, carrying the error's source and message
     * for the given device and camera; results reach the handler as in sendMessage.
     */
    public void sendError(String source, String errorMessage, String deviceSerial, String cameraId, ResultHandler<Void> handler) {
        StreamCommandErrorAdto response = new StreamCommandErrorAdto();
        response.responseType = StreamCommandReponseType.CommandResponse;
        response.responseData = "OK";
        response.source = source;
        response.message = errorMessage;
        response.customerId = instance.getCustomerId();
        response.deviceId = deviceSerial;
        response.cameraId = cameraId;

        ServiceBusMessage message = new ServiceBusMessage(MetadataGsonBuilder.getCCAwareGson().toJson(response));
        sender.sendMessage(message).subscribe(unused -> {
        }, error -> handler.handle(AsyncResult.failedResult(error)), () -> handler.handle(AsyncResult.succeededResult()));
    }

    /**
     * This interface allows mocked ServiceBusReceivedMessageContext
     */
    public interface IReceivedMessageContext {
        ServiceBusReceivedMessage getMessage();

        void complete();

        void abandon();
    }

    /**
     * Lets updateProcessor and close drive the SDK processor through start and close only.
     */
    public interface IProcessorClient {
        void start();

        void close();
    }

    /**
     * Sender abstraction exposing only close and a Mono-returning send, so sendMessage and
     * sendError do not touch the SDK client.
     */
    public interface ISenderClient {
        void close();

        Mono<Void> sendMessage(ServiceBusMessage message);
    }

}
