/*
 * Gives JAX-WS clients a Service for the device IO WSDL and hands out DeviceIOPort proxies. A
 * static initializer builds the default WSDL URL once. The constructors without a URL use that
 * default with the fixed SERVICE name, while the others take the caller's URL, service name or
 * WebServiceFeatures. Each getDeviceIoPort call asks the Service for a proxy bound to the
 * DeviceIoPort port name.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

@WebServiceClient(name = "DeviceIoService", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", wsdlLocation = "file:onvif/wsdl/ver10/deviceio.wsdl")
public class DeviceIoService extends Service {

    public final static URL     WSDL_LOCATION;
    public final static QName   SERVICE    = new QName("http://www.onvif.org/ver10/deviceIO/wsdl", "DeviceIoService");
    /**
     * Port QName passed to getPort, which must match a port of the service in the loaded WSDL.
     */
    public final static QName   DeviceIoPort = new QName("http://www.onvif.org/ver10/deviceIO/wsdl", "DeviceIoPort");

    static {
        // If the URL is malformed, the failure is only logged at INFO and WSDL_LOCATION stays
        // null. The default constructors then pass a null WSDL location to Service.
        URL url = null;
        try {
            url = new URL("file:onvif/wsdl/ver10/deviceio.wsdl");
        } catch (MalformedURLException e) {
            Logger.getLogger(DeviceIoService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:onvif/wsdl/ver10/deviceio.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public DeviceIoService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public DeviceIoService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DeviceIoService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public DeviceIoService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public DeviceIoService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public DeviceIoService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return returns DeviceIOPort
     */
    @WebEndpoint(name = "DeviceIoPort")
    public DeviceIOPort getDeviceIoPort() {
        // The typed proxy is built from this port QName and the DeviceIOPort interface.
        return super.getPort(DeviceIoPort, DeviceIOPort.class);
    }

    /**
     *
     * @param features A list of {@link WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns DeviceIOPort
     */
    @WebEndpoint(name = "DeviceIoPort")
    public DeviceIOPort getDeviceIoPort(WebServiceFeature ... features) {
        return super.getPort(DeviceIoPort, DeviceIOPort.class, features);
    }

}
