/*
 * Binds the SendAuxiliaryCommandResponse element, whose only content is the AuxiliaryResponse
 * string. When that field is null, marshalling leaves the child element out and the response is
 * empty.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"auxiliaryResponse"})
@XmlRootElement(name = "SendAuxiliaryCommandResponse")
public class SendAuxiliaryCommandResponse {
    @XmlElement(name = "AuxiliaryResponse")
    protected String auxiliaryResponse;
}
