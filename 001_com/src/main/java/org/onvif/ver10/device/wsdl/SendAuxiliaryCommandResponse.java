/*
 * Binds the SendAuxiliaryCommandResponse element. Its single AuxiliaryCommandResponse child is a
 * string, and the field stays null when the reply omits it.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"auxiliaryCommandResponse"})
@XmlRootElement(name = "SendAuxiliaryCommandResponse")
public class SendAuxiliaryCommandResponse {
    @XmlElement(name = "AuxiliaryCommandResponse")
    protected String auxiliaryCommandResponse;
}
