/*
 * JAX-WS endpoint interface for a pull-point subscription with five SOAP operations. Unsubscribe
 * and Renew exchange WS-Notification types, while Seek, SetSynchronizationPoint and PullMessages
 * exchange types from this package. Four operations use bare style, where the single argument is
 * the entire SOAP body element. SetSynchronizationPoint alone is wrapped, so the runtime builds
 * its empty request and reply from the classes its wrapper annotations name.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.oasis_open.docs.wsn.b_2.UnsubscribeResponse;

/**
 * The object factories listed below are added to the JAXB context, so the types they create can be
 * bound even when no operation signature names them.
 */
@WebService(targetNamespace = "http://www.onvif.org/ver10/events/wsdl", name = "PullPointSubscription")
@XmlSeeAlso({org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class, org.w3._2004._08.xop.include.ObjectFactory.class, ObjectFactory.class, org.onvif.ver10.schema.ObjectFactory.class, org.oasis_open.docs.wsn.b_2.ObjectFactory.class, org.oasis_open.docs.wsn.t_1.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._05.xmlmime.ObjectFactory.class})
public interface PullPointSubscription {

    // The action URI is sent as the SOAPAction, which lets the endpoint dispatch the request. The
    // Unsubscribe element is the whole body and UnsubscribeResponse the whole reply, both in the
    // WS-Notification namespace.
    @WebMethod(operationName = "Unsubscribe", action = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "UnsubscribeResponse", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "parameters")
    UnsubscribeResponse unsubscribe(
            @WebParam(partName = "parameters", name = "Unsubscribe", targetNamespace = "http://docs.oasis-open.org/wsn/b-2") Unsubscribe unsubscribeRequest);

    // Same bare pattern as unsubscribe: the Renew element alone forms the body, and RenewResponse
    // comes back whole.
    @WebMethod(operationName = "Renew", action = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "RenewResponse", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "parameters")
    RenewResponse renew(
            @WebParam(partName = "parameters", name = "Renew", targetNamespace = "http://docs.oasis-open.org/wsn/b-2") Renew renewRequest);

    @WebMethod(operationName = "Seek", action = "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/SeekRequest")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "SeekResponse", targetNamespace = "http://www.onvif.org/ver10/events/wsdl", partName = "parameters")
    SeekResponse seek(
            @WebParam(partName = "parameters", name = "Seek", targetNamespace = "http://www.onvif.org/ver10/events/wsdl") Seek parameters);

    // Takes and returns nothing in Java, but on the wire it still sends an empty
    // SetSynchronizationPoint element and expects an empty SetSynchronizationPointResponse, both
    // in the ONVIF events namespace.
    @WebMethod(operationName = "SetSynchronizationPoint", action = "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/SetSynchronizationPointRequest")
    @RequestWrapper(localName = "SetSynchronizationPoint", targetNamespace = "http://www.onvif.org/ver10/events/wsdl", className = "org.onvif.ver10.events.wsdl.SetSynchronizationPoint")
    @ResponseWrapper(localName = "SetSynchronizationPointResponse", targetNamespace = "http://www.onvif.org/ver10/events/wsdl", className = "org.onvif.ver10.events.wsdl.SetSynchronizationPointResponse")
    void setSynchronizationPoint();

    // Declares the checked PullMessagesFaultResponse_Exception, so every caller must catch or
    // rethrow it as well as handle the normal PullMessagesResponse.
    @WebMethod(operationName = "PullMessages", action = "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "PullMessagesResponse", targetNamespace = "http://www.onvif.org/ver10/events/wsdl", partName = "parameters")
    PullMessagesResponse pullMessages(
            @WebParam(partName = "parameters", name = "PullMessages", targetNamespace = "http://www.onvif.org/ver10/events/wsdl") PullMessages parameters) throws PullMessagesFaultResponse_Exception;
}
