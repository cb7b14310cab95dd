/*
 * Response wrapper for getNodes. Repeated PTZNode children fill the list in document order, and
 * that list is the method's result.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.PTZNode;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ptzNode"})
@XmlRootElement(name = "GetNodesResponse")
public class GetNodesResponse {
    @XmlElement(name = "PTZNode")
    protected List<PTZNode> ptzNode;
}
