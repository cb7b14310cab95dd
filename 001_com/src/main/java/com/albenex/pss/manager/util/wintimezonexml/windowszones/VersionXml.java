/*
 * Binds the number attribute of the version element as an unparsed string, left null when the
 * attribute is absent.
 */
package com.albenex.pss.manager.util.wintimezonexml.windowszones;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {})
public class VersionXml {

    @XmlAttribute(name = "number")
    public String number;

}
