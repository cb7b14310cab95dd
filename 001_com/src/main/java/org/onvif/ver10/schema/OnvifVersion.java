/*
 * Binds a version number as Major then Minor elements; both are primitive ints, so unset parts
 * marshal as 0.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OnvifVersion", propOrder = {"major", "minor"})
public class OnvifVersion {
    // Example: setMajor(2) and setMinor(5) marshal as Major 2 followed by Minor 5.
    @XmlElement(name = "Major")
    protected int major;

    @XmlElement(name = "Minor")
    protected int minor;

    public void setMajor(int value) {
        this.major = value;
    }

    public void setMinor(int value) {
        this.minor = value;
    }
}
