/*
 * Serves an ONVIF pull-point event subscription over SOAP 1.2. Each request looks up its encoder
 * and event subscription afresh from the injected context through OnvifLogic, and renewals and
 * unsubscription go through service.subs(). PullMessages is answered asynchronously. For each
 * pull, a new thread waits on the subscription's monitor until enough events are queued, the
 * subscription expires or the timeout ends. It then drains events into the reply and hands it to
 * the async handler. Every pull first extends the subscription by PULL_KEEPALIVE_DURATION.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.util.Log;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.AsyncHandler;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.datatype.Duration;

import org.apache.cxf.annotations.UseAsyncMethod;
import org.apache.cxf.jaxws.ServerAsyncResponse;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.oasis_open.docs.wsn.b_2.UnsubscribeResponse;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.events.wsdl.PullMessagesFaultResponse_Exception;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;
import org.onvif.ver10.events.wsdl.PullPointSubscription;
import org.onvif.ver10.events.wsdl.Seek;
import org.onvif.ver10.events.wsdl.SeekResponse;

@WebService(serviceName = "PullPointSubscriptionService", portName = "PullPointSubscriptionPort", targetNamespace = "http://www.onvif.org/ver10/events/wsdl", wsdlLocation = "wsdl/ver10/events/wsdl/event.wsdl", endpointInterface = "org.onvif.ver10.events.wsdl.PullPointSubscription")

@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class PullPointSubscriptionPortImpl implements PullPointSubscription {
	/**
	 * 60 s is the lease each pull grants, and renew passes this value to Onvif.parseDurationMillis
	 * with the requested termination time.
	 */
	private static final long PULL_KEEPALIVE_DURATION = 60000;
	/**
	 * This wait applies to a pull whose request carries no timeout.
	 */
	public static final long PULL_DEFAULT_TIMEOUT = 3000;
	private static final Log LOG = Log.makeLog();

	@Resource WebServiceContext context;

	private final OnvifLogic service;

	public PullPointSubscriptionPortImpl(OnvifLogic onvifLogic) {
        service  = onvifLogic;
    }

	/**
	 * These lookups run on each call rather than being cached, since context describes whichever
	 * request is current.
	 */
	private OnvifEncoder encoder() {
		return service.getEncoder(context);
    }

	private OnvifEventSubscription sub() {
		return encoder().getEventSubscription(context);
	}

	private OnvifEncoderProfile encoderProfile() {
		return service.getEncoderProfile(getRequest());
	}

	private HttpServletRequest getRequest() {
		return OnvifLogic.getRequest(context);
	}

	private void logMethod(String msg, Object ... args) {
		LOG.info("["+OnvifLogic.getAgent(context)+"]."+msg, args);
	}

    @Override
    public UnsubscribeResponse unsubscribe(Unsubscribe unsubscribeRequest) {
        logMethod("unsubscribe(%s)", unsubscribeRequest);
        service.subs().unsubscribe(sub());

        UnsubscribeResponse result = new UnsubscribeResponse();
        OnvifLogic.addSoapActionHeader(context, "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeResponse");
        return result;
    }

    @Override
    public RenewResponse renew(Renew renewRequest) {
    	logMethod("renew(%s)", renewRequest.getTerminationTime());
    	encoderProfile();

    	Instant startTime = Instant.now();
		long expiryTimeout = Onvif.parseDurationMillis(renewRequest.getTerminationTime(), startTime, PULL_KEEPALIVE_DURATION);
		Instant expiryTime = startTime.plusMillis(expiryTimeout);

		RenewResponse response = null;
		// When the renewal is refused, response stays null and no current or termination time is
		// returned.
		if (service.subs().renewEventSubscription(sub(), expiryTime)) {
			response = new RenewResponse();
			response.setCurrentTime(Onvif.toGregorianCalendar(startTime, false));
			response.setTerminationTime(Onvif.toGregorianCalendar(expiryTime, false));
		}
		return response;
    }

    @Override
    public SeekResponse seek(Seek parameters) {
    	logMethod("seek(%s)", parameters);
		return null;
    }

    @Override
    public void setSynchronizationPoint() {
    	logMethod("setSynchronizationPoint");
        // Only the response action is set, and no synchronization events are produced.
        OnvifLogic.addSoapActionHeader(context, "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/SetSynchronizationPointResponse");
    }

    @Override
    @UseAsyncMethod
    public PullMessagesResponse pullMessages(PullMessages parameters) throws PullMessagesFaultResponse_Exception {
    	LOG.info("Executing NON ASYNC pullMessages(%s)", parameters);
    	PullMessagesResponse result = new PullMessagesResponse();
    	result.setCurrentTime(Onvif.toGregorianCalendar(Instant.now()));
    	return result;
    }

    /**
     * Returns the response future at once. It is completed on the worker thread, or immediately if
     * the subscription cannot be renewed.
     */
    public Future<?> pullMessagesAsync(PullMessages parameters, AsyncHandler<PullMessagesResponse> asyncHandler) {
    	encoderProfile();
    	final ServerAsyncResponse<PullMessagesResponse> response = new ServerAsyncResponse<PullMessagesResponse>();

    	OnvifEventSubscription sub = sub();

		Duration timeout = Onvif.durationFromPullMessages(parameters);
		// A limit of zero or below is raised to 1, so the pull waits for at least one event.
		final int messageLimit = Math.max(1, parameters.getMessageLimit());

		// If the subscription cannot be renewed, an empty reply with no termination time is sent
		// at once.
		if (!service.subs().renewEventSubscription(sub, Instant.now().plusMillis(PULL_KEEPALIVE_DURATION))) {
			PullMessagesResponse resp = new PullMessagesResponse();
			resp.setCurrentTime(Onvif.toGregorianCalendar(Instant.now(), false));
			response.set(resp);
			OnvifLogic.addSoapActionHeader(context, "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesResponse");
			asyncHandler.handleResponse(response);
			return response;
		}
		// This is captured on the request thread, and the worker sets the response header through
		// it rather than through the injected context.
		MessageContext messageContext = context.getMessageContext();

		new Thread() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// The deadline is absolute: start + 3000 ms when there is no timeout, or start
				// plus the Duration measured from start. For example, PT10S gives start + 10000.
				long timeoutMs = startTime + (timeout == null ? PULL_DEFAULT_TIMEOUT : timeout.getTimeInMillis(new Date(startTime)));
				// Wait until enough events are queued, the subscription expires or the timeout passes
				for (long waitTimeout = 1; waitTimeout > 0; waitTimeout = timeoutMs - System.currentTimeMillis()) {
					synchronized (sub) {
						if (waitTimeout > 1) {
							try {
								// wait releases the sub monitor and returns early on any notify on
								// sub or on interrupt. The interrupt is ignored, so the loop just
								// recomputes the remaining time.
								sub.wait(waitTimeout);
							} catch (InterruptedException e) {

							}
						}
						if (sub.getEventCount() < messageLimit) {
							if (sub.isExpired()) {
								break;
							}
						} else {
							break;
						}
					}
				}

				// An expired subscription gets an empty reply with no termination time. Otherwise
				// drainEvents runs even when fewer than messageLimit events arrived. Example: with
				// limit 5, no timeout and two events queued, the loop ends at about start + 3000
				// ms and drainEvents(5) builds the reply.
				if (sub.isExpired()) {
					PullMessagesResponse resp = new PullMessagesResponse();
					resp.setCurrentTime(Onvif.toGregorianCalendar(Instant.now(), false));
					response.set(resp);
				} else {
					PullMessagesResponse resp = new PullMessagesResponse();
					resp.setCurrentTime(Onvif.toGregorianCalendar(Instant.now(), false));
					resp.setTerminationTime(Onvif.toGregorianCalendar(sub.getExpiryTime(), false));
					sub.drainEvents(messageLimit).forEach(ev -> {
						NotificationMessageHolderType holder = sub.createNotificationMessageHolder(ev);
						resp.getNotificationMessage().add(holder);
					});
					response.set(resp);
				}

				OnvifLogic.addSoapActionHeader(messageContext, "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesResponse");
				try {
					// A rejected hand-off is ignored, and the worker thread simply ends.
					asyncHandler.handleResponse(response);
				} catch (RejectedExecutionException e) {

				}
			}
		}.start();

		return response;
    }
}
