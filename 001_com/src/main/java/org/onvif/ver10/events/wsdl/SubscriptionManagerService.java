/*
 * Builds JAX-WS client proxies for the WS-Notification subscription manager port within the ONVIF
 * events namespace. The default WSDL location is resolved once, in a static block, and kept in
 * WSDL_LOCATION. Constructors either use that default with SERVICE or take a caller-given URL,
 * service name and features, all handed to Service. The getters call Service.getPort with
 * SubscriptionManagerPort to return a SubscriptionManager proxy.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.oasis_open.docs.wsn.bw_2.SubscriptionManager;

@WebServiceClient(name = "SubscriptionManagerService",
                  wsdlLocation = "file:onvif/specification/ver10/events/wsdl/event.wsdl",
                  targetNamespace = "http://www.onvif.org/ver10/events/wsdl")
public class SubscriptionManagerService
    extends Service
{

    /**
     * Assigned only in the static initializer; it holds null if building the URL failed.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.onvif.org/ver10/events/wsdl", "SubscriptionManagerService");
    /**
     * The port name that getPort resolves against the WSDL; it must match a port declared under
     * SERVICE there.
     */
    public final static QName SubscriptionManagerPort = new QName("http://www.onvif.org/ver10/events/wsdl", "SubscriptionManagerPort");
    static {
        // Initialized to null so the final field below receives a value on both the success path
        // and the exception path.
        URL url = null;
        try {
            url = new URL("file:onvif/specification/ver10/events/wsdl/event.wsdl");
        } catch (MalformedURLException e) {
            // Swallowing the exception after logging keeps class initialization from failing, but
            // leaves the no-argument and features-only constructors with a null WSDL location.
            Logger.getLogger(org.onvif.ver10.events.wsdl.SubscriptionManagerService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:onvif/specification/ver10/events/wsdl/event.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public SubscriptionManagerService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public SubscriptionManagerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the defaults computed when the class loaded.
     */
    public SubscriptionManagerService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public SubscriptionManagerService(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public SubscriptionManagerService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public SubscriptionManagerService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        // The only constructor where the caller overrides every argument that Service receives.
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns SubscriptionManager
     */
    @WebEndpoint(name = "SubscriptionManagerPort")
    public SubscriptionManager getSubscriptionManagerPort() {
        return super.getPort(SubscriptionManagerPort, SubscriptionManager.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SubscriptionManager
     */
    @WebEndpoint(name = "SubscriptionManagerPort")
    public SubscriptionManager getSubscriptionManagerPort(WebServiceFeature... features) {
        // The features passed here configure only the proxy returned by this call.
        return super.getPort(SubscriptionManagerPort, SubscriptionManager.class, features);
    }

}
