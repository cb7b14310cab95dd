/*
 * Serves the ONVIF event service over SOAP 1.2. Each operation first writes WS-Addressing reply
 * headers (To, Action, and for event properties also MessageID and ReplyTo) into the current call
 * through OnvifLogic, then builds its response. The injected WebServiceContext ties every helper
 * to the request being handled: the HTTP request, the encoder and the encoder profile are all
 * resolved from it on each call. getEventProperties advertises a fixed topic set.
 * createPullPointSubscription computes an expiry window, registers a subscription with the encoder
 * and then pushes initial events to it. getServiceCapabilities delegates to the encoder.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.onvif.topics.DeviceSourceTopic;
import com.albenex.pss.onvif.topics.OnvifTopicEvent;
import com.albenex.pss.onvif.topics.VideoSourceTopic;
import com.albenex.pss.util.Log;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.wsaddressing.W3CEndpointReference;

import java.time.Instant;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.oasis_open.docs.wsn.bw_2.InvalidFilterFault;
import org.oasis_open.docs.wsn.bw_2.InvalidMessageContentExpressionFault;
import org.oasis_open.docs.wsn.bw_2.InvalidProducerPropertiesExpressionFault;
import org.oasis_open.docs.wsn.bw_2.InvalidTopicExpressionFault;
import org.oasis_open.docs.wsn.bw_2.NotifyMessageNotSupportedFault;
import org.oasis_open.docs.wsn.bw_2.SubscribeCreationFailedFault;
import org.oasis_open.docs.wsn.bw_2.TopicExpressionDialectUnknownFault;
import org.oasis_open.docs.wsn.bw_2.TopicNotSupportedFault;
import org.oasis_open.docs.wsn.bw_2.UnacceptableInitialTerminationTimeFault;
import org.oasis_open.docs.wsn.bw_2.UnrecognizedPolicyRequestFault;
import org.oasis_open.docs.wsn.bw_2.UnsupportedPolicyRequestFault;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.oasis_open.docs.wsrf.rw_2.ResourceUnknownFault;
import org.onvif.ver10.events.wsdl.Capabilities;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscription;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.onvif.ver10.events.wsdl.EventPortType;
import org.onvif.ver10.events.wsdl.GetEventProperties;
import org.onvif.ver10.events.wsdl.GetEventPropertiesResponse;

@WebService(serviceName = "EventService", portName = "EventPort", targetNamespace = "http://www.onvif.org/ver10/events/wsdl", wsdlLocation = "wsdl/ver10/events/wsdl/event.wsdl", endpointInterface = "org.onvif.ver10.events.wsdl.EventPortType")
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class EventPortImpl implements EventPortType {
    private static final Log LOG = Log.makeLog();
    /**
     * Key passed to getPublicServicePath, so the To header names this service's public address for
     * the calling profile.
     */
    public static final String SERVICE_NAME = "device_event_service";
    /**
     * Injected per call by the JAX-WS container; the helpers below read it, so they give
     * meaningful results only while an operation is running.
     */
    @Resource WebServiceContext context;
    /**
     * Shared logic supplying encoders, encoder profiles and the static SOAP header helpers used by
     * every operation.
     */
    private final OnvifLogic service;

    public EventPortImpl(OnvifLogic service) {
        this.service = service;
    }

    /**
     * Resolved from the context on each call rather than cached, so each request gets the encoder
     * chosen for it.
     */
    private OnvifEncoder encoder() {
        return service.getEncoder(context);
    }

    /**
     * Prefixes the message with the calling agent taken from the context; args fill the
     * placeholders in msg.
     */
    private void logMethod(String msg, Object ... args) {
        LOG.info("["+OnvifLogic.getAgent(context)+"]."+msg, args);
    }

    /**
     * The profile is chosen from the HTTP request, so different clients can be served different
     * profiles.
     */
    private OnvifEncoderProfile encoderProfile() {
        return service.getEncoderProfile(getRequest());
    }

    private HttpServletRequest getRequest() {
        return OnvifLogic.getRequest(context);
    }

    public GetEventPropertiesResponse GetEventProperties() {
        return this.getEventProperties(new GetEventProperties());
    }

    @Override
    public GetEventPropertiesResponse getEventProperties(GetEventProperties parameters) {
        logMethod("getEventProperties");
        try {
            // Anonymous WS-Addressing endpoint, used below as the ReplyTo value.
            EndpointReferenceType ref = new EndpointReferenceType();
            AttributedURIType add = new AttributedURIType();
            add.setValue("http://www.w3.org/2005/08/addressing/anonymous");
            ref.setAddress(add);

            // A fresh urn:uuid value per response, so no two replies share a MessageID.
            OnvifLogic.addSoapHeader(context,
                new QName("http://www.w3.org/2005/08/addressing", "MessageID"),
                "urn:uuid:"+UUID.randomUUID());
            // The endpoint reference needs a JAXB binding for EndpointReferenceType so the header
            // can be marshalled as XML.
            OnvifLogic.addSoapHeader(context, new SoapHeader(
                new QName("http://www.w3.org/2005/08/addressing", "ReplyTo"),
                ref, new JAXBDataBinding(EndpointReferenceType.class))); 
            OnvifLogic.addSoapToHeader(context, encoder().getPublicServicePath(SERVICE_NAME, encoderProfile(), getRequest()));
            OnvifLogic.addSoapActionHeader(context, "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetEventPropertiesResponse");

            // Video source topic carries SignalLoss and MotionAlarm, device topic carries
            // VirtualInput; both go into one TopicSetType.
            VideoSourceTopic vst = new VideoSourceTopic();
            vst.getTopicEvents().add(OnvifTopicEvent.SignalLoss.create());
            vst.getTopicEvents().add(OnvifTopicEvent.MotionAlarm.create());
            DeviceSourceTopic dst = new DeviceSourceTopic();
            dst.getTopicEvents().add(OnvifTopicEvent.VirtualInput.create());
            TopicSetType topicSet = new TopicSetType();
            topicSet.getAny().add(vst);
            topicSet.getAny().add(dst);

            GetEventPropertiesResponse _return = new GetEventPropertiesResponse();
            _return.getTopicNamespaceLocation().add("http://www.onvif.org/onvif/ver10/topics/topicns.xml");
            // Tells clients the advertised topic set is fixed and will not change at run time.
            _return.setFixedTopicSet(true);
            _return.setTopicSet(topicSet);
            // Two topic expression dialects are listed: the ONVIF ConcreteSet one and the
            // WS-Topics Concrete one.
            _return.getTopicExpressionDialect().add("http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet");
            _return.getTopicExpressionDialect().add("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete");
            _return.getMessageContentFilterDialect().add("http://www.onvif.org/ver10/tev/messageContentFilter/ItemFilter");
            _return.getMessageContentSchemaLocation().add("http://www.onvif.org/onvif/ver10/schema/onvif.xsd");
            return _return;
        } catch(Exception ex) {
            // The stack trace is printed and the exception wrapped unchecked, since this method
            // declares no checked faults.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @Override
    public CreatePullPointSubscriptionResponse createPullPointSubscription(CreatePullPointSubscription parameters) throws TopicNotSupportedFault, TopicExpressionDialectUnknownFault, InvalidTopicExpressionFault, InvalidMessageContentExpressionFault, InvalidProducerPropertiesExpressionFault, UnacceptableInitialTerminationTimeFault, NotifyMessageNotSupportedFault, ResourceUnknownFault, UnsupportedPolicyRequestFault, InvalidFilterFault, SubscribeCreationFailedFault, UnrecognizedPolicyRequestFault {
        logMethod("createPullPointSubscription(%s)", parameters);

        // Resolved once and reused for the To header, the subscription and its registration, so
        // all three refer to the same profile.
        OnvifEncoderProfile profile = encoderProfile();
        OnvifLogic.addSoapToHeader(context, encoder().getPublicServicePath(SERVICE_NAME, profile, getRequest()));
        OnvifLogic.addSoapActionHeader(context, "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionResponse");

        Instant startTime = Instant.now();
        // Onvif.parseDurationMillis converts the requested InitialTerminationTime into
        // milliseconds relative to startTime, with 3000 as its third argument; a result of 60000
        // gives an expiry one minute after startTime.
        long expiryTimeout = Onvif.parseDurationMillis(parameters.getInitialTerminationTime(), startTime, 3000);
        Instant expiryTime = startTime.plusMillis(expiryTimeout);
        // The subscription holds its profile and its start and expiry instants.
        OnvifEventSubscription sub = new OnvifEventSubscription(profile, startTime, expiryTime);

        // The endpoint reference returned by the encoder becomes the SubscriptionReference that
        // the client uses for later calls on this subscription.
        W3CEndpointReference endpointRef = encoder().registerPullPointEventSubscription(sub, profile, getRequest());

        CreatePullPointSubscriptionResponse _return = new CreatePullPointSubscriptionResponse();
        // CurrentTime and TerminationTime both derive from the same startTime, so they differ by
        // exactly expiryTimeout.
        _return.setCurrentTime(Onvif.toGregorianCalendar(startTime, false));
        _return.setTerminationTime(Onvif.toGregorianCalendar(expiryTime, false));
        _return.setSubscriptionReference(endpointRef);

        // Send the initial event state to the new subscription.
        service.sendInitialEvents(sub);

        return _return;
    }

    @Override
    public Capabilities getServiceCapabilities() {
        logMethod("getServiceCapabilities");
        // Only the Action header is set here; unlike the other two operations no To header is
        // added.
        OnvifLogic.addSoapActionHeader(context, "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetServiceCapabilitiesResponse");
        return encoder().getEventCapabilities();
    }
}
