/*
 * Request payload with a metadata configuration then a ForcePersistence flag. JAXB accesses both
 * fields directly and keeps the propOrder sequence.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.MetadataConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configuration", "forcePersistence"})
@XmlRootElement(name = "SetMetadataConfiguration")
public class SetMetadataConfiguration {
    @XmlElement(name = "Configuration")
    protected MetadataConfiguration configuration;

    // Primitive, so it never goes missing from output and defaults to false on input without the
    // element.
    @XmlElement(name = "ForcePersistence")
    protected boolean forcePersistence;
}
