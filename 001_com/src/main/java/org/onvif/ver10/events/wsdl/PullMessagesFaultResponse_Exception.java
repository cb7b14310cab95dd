package org.onvif.ver10.events.wsdl;

import jakarta.xml.ws.WebFault;

/**
 * JAX-WS maps the PullMessagesFaultResponse SOAP fault to this exception, so the name and
 * namespace must match the WSDL fault element.
 */
@WebFault(name = "PullMessagesFaultResponse", targetNamespace = "http://www.onvif.org/ver10/events/wsdl")
public class PullMessagesFaultResponse_Exception extends Exception {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -3930630511574757401L;

    /**
     * Stays null unless a constructor that takes the fault detail was used.
     */
    private PullMessagesFaultResponse pullMessagesFaultResponse;

    /**
     * Default constructor
     */
    public PullMessagesFaultResponse_Exception() {
    };

    /**
     * Constructor
     * 
     * @param message an error message
     */
    public PullMessagesFaultResponse_Exception(String message) {
        super(message);
    };

    /**
     * Constructor
     * 
     * @param message an error message
     * @param cause an cause
     */
    public PullMessagesFaultResponse_Exception(String message, Throwable cause) {
        super(message, cause);
    };

    /**
     * Constructor
     * 
     * @param message an error message
     * @param pullMessagesFaultResponse an pull message fault response
     */
    public PullMessagesFaultResponse_Exception(String message, PullMessagesFaultResponse pullMessagesFaultResponse) {
        super(message);
        this.pullMessagesFaultResponse = pullMessagesFaultResponse;
    };

    /**
     * Constructor
     * 
     * @param message an error message
     * @param pullMessagesFaultResponse an pull message fault response
     * @param cause an cause
     */
    public PullMessagesFaultResponse_Exception(String message, PullMessagesFaultResponse pullMessagesFaultResponse,
            Throwable cause) {
        super(message, cause);
        this.pullMessagesFaultResponse = pullMessagesFaultResponse;
    };

    /**
     * Get a fault info in the clause
     * 
     * @return a fault info
     */
    public PullMessagesFaultResponse getFaultInfo() {
        // JAX-WS reads the fault detail through this method. It returns null for instances built
        // without one.
        return this.pullMessagesFaultResponse;
    };

}
