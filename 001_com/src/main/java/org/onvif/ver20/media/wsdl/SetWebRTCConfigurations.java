/*
 * Request root element that sends a list of WebRTCConfiguration entries, one repeated
 * WebRTCConfiguration element per list item.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "",
    propOrder = {"webRTCConfiguration"})
@XmlRootElement(name = "SetWebRTCConfigurations")
public class SetWebRTCConfigurations {

    @XmlElement(name = "WebRTCConfiguration")
    protected List<WebRTCConfiguration> webRTCConfiguration;

    // Creates the list on first call and returns it live; with no setter, the request is filled by
    // adding entries to the returned list.
    public List<WebRTCConfiguration> getWebRTCConfiguration() {
        if (webRTCConfiguration == null) {
            webRTCConfiguration = new ArrayList<WebRTCConfiguration>();
        }
        return this.webRTCConfiguration;
    }
}
