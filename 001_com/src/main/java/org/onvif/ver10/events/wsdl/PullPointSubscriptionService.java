/*
 * Builds JAX-WS client proxies for the ONVIF events pull-point subscription port. A static
 * initializer fixes the default WSDL location once, when the class loads. The constructors pass
 * either that default or a caller-given WSDL URL and service name on to Service. The two getter
 * methods then ask Service for a PullPointSubscription proxy bound to the port name held in
 * PullPointSubscriptionPort.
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

@WebServiceClient(name = "PullPointSubscriptionService",
                  wsdlLocation = "file:onvif/specification/ver10/events/wsdl/event.wsdl",
                  targetNamespace = "http://www.onvif.org/ver10/events/wsdl")
public class PullPointSubscriptionService
    extends Service
{

    /**
     * Final yet assigned in the static block rather than inline, because its value is computed
     * inside a try; it stays null when the URL could not be built.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.onvif.org/ver10/events/wsdl", "PullPointSubscriptionService");
    /**
     * Used with SERVICE to pick the WSDL port a proxy talks to, so its namespace must match the
     * WSDL's target namespace.
     */
    public final static QName PullPointSubscriptionPort = new QName("http://www.onvif.org/ver10/events/wsdl", "PullPointSubscriptionPort");
    static {
        // Starts as null so that WSDL_LOCATION is definitely assigned even when the URL
        // constructor throws.
        URL url = null;
        try {
            url = new URL("file:onvif/specification/ver10/events/wsdl/event.wsdl");
        } catch (MalformedURLException e) {
            // The failure is only logged at INFO and not rethrown, so class loading goes on and
            // the default constructors later pass a null WSDL location to Service.
            Logger.getLogger(org.onvif.ver10.events.wsdl.PullPointSubscriptionService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:onvif/specification/ver10/events/wsdl/event.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public PullPointSubscriptionService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public PullPointSubscriptionService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Relies on the static defaults, so it carries whatever WSDL_LOCATION the initializer
     * produced.
     */
    public PullPointSubscriptionService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public PullPointSubscriptionService(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public PullPointSubscriptionService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    /**
     * The caller supplies the WSDL URL, the service name and the features, so none of the class
     * defaults apply.
     */
    public PullPointSubscriptionService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns PullPointSubscription
     */
    @WebEndpoint(name = "PullPointSubscriptionPort")
    public PullPointSubscription getPullPointSubscriptionPort() {
        return super.getPort(PullPointSubscriptionPort, PullPointSubscription.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PullPointSubscription
     */
    @WebEndpoint(name = "PullPointSubscriptionPort")
    public PullPointSubscription getPullPointSubscriptionPort(WebServiceFeature... features) {
        // Each call asks Service for a proxy typed to the PullPointSubscription interface for this
        // port name.
        return super.getPort(PullPointSubscriptionPort, PullPointSubscription.class, features);
    }

}
