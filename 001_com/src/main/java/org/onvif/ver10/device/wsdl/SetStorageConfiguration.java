/*
 * Request body carrying one StorageConfiguration element from this package; the anonymous type
 * exists only under this root element, and JAXB reaches the field directly.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"storageConfiguration"})
@XmlRootElement(name = "SetStorageConfiguration")
public class SetStorageConfiguration {
    @XmlElement(name = "StorageConfiguration")
    protected StorageConfiguration storageConfiguration;
}
