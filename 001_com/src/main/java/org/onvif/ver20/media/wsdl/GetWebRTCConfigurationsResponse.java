/*
 * Response root element holding zero or more WebRTCConfiguration entries, each marshalled as a
 * repeated WebRTCConfiguration element.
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
@XmlRootElement(name = "GetWebRTCConfigurationsResponse")
public class GetWebRTCConfigurationsResponse {

    @XmlElement(name = "WebRTCConfiguration")
    protected List<WebRTCConfiguration> webRTCConfiguration;

    // There is no setter; the list is created on first call and returned live, so callers change
    // it in place, and an empty list yields no child elements.
    public List<WebRTCConfiguration> getWebRTCConfiguration() {
        if (webRTCConfiguration == null) {
            webRTCConfiguration = new ArrayList<WebRTCConfiguration>();
        }
        return this.webRTCConfiguration;
    }
}
