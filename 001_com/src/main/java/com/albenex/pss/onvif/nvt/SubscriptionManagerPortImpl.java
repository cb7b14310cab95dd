/*
 * Serves the WS-Notification subscription manager SOAP port under the ONVIF events namespace. Both
 * operations log the call with the caller's agent and return a new, empty response object, so
 * unsubscribe and renew report success to every caller without changing any state. The OnvifLogic
 * passed to the constructor is not kept.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.util.Log;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;

import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.oasis_open.docs.wsn.b_2.UnsubscribeResponse;
import org.oasis_open.docs.wsn.bw_2.SubscriptionManager;
import org.oasis_open.docs.wsn.bw_2.UnableToDestroySubscriptionFault;
import org.oasis_open.docs.wsn.bw_2.UnacceptableTerminationTimeFault;
import org.oasis_open.docs.wsrf.rw_2.ResourceUnknownFault;

@WebService(
    serviceName = "SubscriptionManagerService",
    portName = "SubscriptionManagerPort",
    targetNamespace = "http://www.onvif.org/ver10/events/wsdl",
	wsdlLocation = "wsdl/ver10/events/wsdl/event.wsdl",
	endpointInterface = "org.oasis_open.docs.wsn.bw_2.SubscriptionManager")

@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class SubscriptionManagerPortImpl implements SubscriptionManager {
	private static final Log LOG = Log.makeLog();
	/**
	 * Injected by the JAX-WS runtime per call; logMethod reads the caller's agent from it.
	 */
	@Resource WebServiceContext context;
	/**
	 * Delegates to the logic constructor with null, for containers that instantiate the endpoint
	 * without arguments.
	 */
	public SubscriptionManagerPortImpl() {
		this(null);
	}
	public SubscriptionManagerPortImpl(OnvifLogic service) {
		
	}
	/**
	 * Prefixes each log line with the caller's agent; args fill the format placeholders in msg.
	 */
	private void logMethod(String msg, Object... args) {
    	LOG.info("[" + OnvifLogic.getAgent(context) + "]." + msg, args);
    }
	@Override
	public UnsubscribeResponse unsubscribe(Unsubscribe unsubscribeRequest)
			throws UnableToDestroySubscriptionFault, ResourceUnknownFault {
		logMethod("unsubscribe");
		return new UnsubscribeResponse();
	}

	@Override
	public RenewResponse renew(Renew renewRequest)
			throws UnacceptableTerminationTimeFault, ResourceUnknownFault {
		logMethod("renew");
		return new RenewResponse();
	}

}
