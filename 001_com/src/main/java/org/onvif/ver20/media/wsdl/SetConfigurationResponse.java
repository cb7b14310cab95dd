/*
 * Declares the named complex type SetConfigurationResponse with no fields or root element, so it
 * marshals as empty content.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetConfigurationResponse")
public class SetConfigurationResponse {}
