/*
 * Carries every storage configuration in a reply as a JAXB root element with one list of
 * same-package StorageConfiguration entries.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"storageConfigurations"})
@XmlRootElement(name = "GetStorageConfigurationsResponse")
public class GetStorageConfigurationsResponse {
    // Each entry marshals as one repeated StorageConfigurations element, in list order.
    @XmlElement(name = "StorageConfigurations")
    protected List<StorageConfiguration> storageConfigurations;
}
