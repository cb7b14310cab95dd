/*
 * Request element AddConfiguration carrying a profile token, a name and a list of ConfigurationRef
 * entries, written in that propOrder sequence. JAXB reads and writes the fields directly.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "name", "configuration"})
@XmlRootElement(name = "AddConfiguration")
public class AddConfiguration {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "Name")
    protected String name;

    // Each list item becomes one repeated Configuration element. Only name has accessors, so
    // profileToken and this list are filled through field access.
    @XmlElement(name = "Configuration")
    protected List<ConfigurationRef> configuration;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
