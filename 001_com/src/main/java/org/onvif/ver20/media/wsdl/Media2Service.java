/*
 * JAX-WS client factory: it fixes the Media2Service QName and a default WSDL location, and hands
 * out Media2 proxies for the Media2Port port. The default location is parsed once in the static
 * initializer; a malformed URL is not thrown there but stored and rethrown by __getWsdlLocation
 * whenever a constructor without a URL argument runs. Constructors that take a URL skip that check
 * and use the caller's location.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(
    name = "Media2Service",
    targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
    wsdlLocation =
        "file:/home/devuser/Downloads/specs-development/wsdl/ver20/media/wsdl/media.wsdl")
public class Media2Service extends Service {

    private static final URL MEDIA2SERVICE_WSDL_LOCATION;
    private static final WebServiceException MEDIA2SERVICE_EXCEPTION;
    private static final QName MEDIA2SERVICE_QNAME =
            new QName("http://www.onvif.org/ver20/media/wsdl", "Media2Service");

    static {
        // A parse failure is captured rather than thrown, so class loading succeeds and
        // constructors given an explicit URL stay usable.
        URL url = null;
        WebServiceException e = null;
        try {
            url =
                    new URL(
                            "file:/home/devuser/Downloads/specs-development/wsdl/ver20/media/wsdl/media.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        MEDIA2SERVICE_WSDL_LOCATION = url;
        MEDIA2SERVICE_EXCEPTION = e;
    }

    /**
     * Uses the built-in WSDL location; throws the stored WebServiceException if that location
     * could not be parsed.
     */
    public Media2Service() {
        super(__getWsdlLocation(), MEDIA2SERVICE_QNAME);
    }

    public Media2Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), MEDIA2SERVICE_QNAME, features);
    }

    public Media2Service(URL wsdlLocation) {
        super(wsdlLocation, MEDIA2SERVICE_QNAME);
    }

    public Media2Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, MEDIA2SERVICE_QNAME, features);
    }

    /**
     * The caller chooses both the WSDL and the service name, so MEDIA2SERVICE_QNAME is not used
     * here.
     */
    public Media2Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Media2Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /** @return returns Media2 */
    @WebEndpoint(name = "Media2Port")
    public Media2 getMedia2Port() {
        // Asks the Service for a Media2 proxy on the Media2Port QName, in the same namespace as
        // the service name.
        return super.getPort(
                new QName("http://www.onvif.org/ver20/media/wsdl", "Media2Port"), Media2.class);
    }

    /**
     * @param features A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.
     *     Supported features not in the <code>features</code> parameter will have their default
     *     values.
     * @return returns Media2
     */
    @WebEndpoint(name = "Media2Port")
    public Media2 getMedia2Port(WebServiceFeature... features) {
        return super.getPort(
                new QName("http://www.onvif.org/ver20/media/wsdl", "Media2Port"),
                Media2.class,
                features);
    }

    /**
     * Throwing here brings the stored parse failure up at construction time instead of at class
     * load.
     */
    private static URL __getWsdlLocation() {
        if (MEDIA2SERVICE_EXCEPTION != null) {
            throw MEDIA2SERVICE_EXCEPTION;
        }
        return MEDIA2SERVICE_WSDL_LOCATION;
    }
}
