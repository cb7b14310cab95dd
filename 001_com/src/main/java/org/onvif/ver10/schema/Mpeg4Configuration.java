/*
 * Holds an MPEG-4 encoder setting for JAXB: a single optional Mpeg4Profile element, set through
 * its setter and omitted from the output when null.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mpeg4Configuration", propOrder = {"mpeg4Profile"})
public class Mpeg4Configuration {
    @XmlElement(name = "Mpeg4Profile")
    protected Mpeg4Profile mpeg4Profile;

    public void setMpeg4Profile(Mpeg4Profile value) {
        this.mpeg4Profile = value;
    }
}
