/*
 * Carries the system URIs reply as a JAXB root element: a list of log URIs, two URI strings, and
 * an open Extension that holds arbitrary child elements. JAXB binds all four fields directly and
 * writes them in the propOrder sequence.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.SystemLogUriList;

/**
 * The propOrder writes SystemLogUris, SupportInfoUri, SystemBackupUri, then Extension, so new
 * fields must be added to this list as well.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"systemLogUris", "supportInfoUri", "systemBackupUri", "extension"})
@XmlRootElement(name = "GetSystemUrisResponse")
public class GetSystemUrisResponse {
    @XmlElement(name = "SystemLogUris")
    protected SystemLogUriList systemLogUris;

    @XmlElement(name = "SupportInfoUri")
    protected String supportInfoUri;

    @XmlElement(name = "SystemBackupUri")
    protected String systemBackupUri;

    // Null unless the reply carries an Extension element; it is an instance of the nested class
    // below.
    @XmlElement(name = "Extension")
    protected Extension extension;

    // Anonymous nested type whose only field takes any child elements, so unknown content inside
    // Extension is kept rather than dropped.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"any"})
    public static class Extension {
        // Because lax is true, a child whose name matches a root element known to the JAXBContext
        // unmarshals to that Java object, and any other child is kept as a DOM element.
        @XmlAnyElement(lax = true)
        protected List<Object> any;

        // Creates the list on first call so callers can add to it directly, and later calls return
        // that same list.
        public List<Object> getAny() {
            if (any == null) {
                any = new ArrayList<>();
            }
            return any;
        }
    }
}
