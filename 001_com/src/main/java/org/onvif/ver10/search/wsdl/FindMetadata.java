/*
 * Models the FindMetadata request as a root element with an anonymous type, written as StartPoint,
 * EndPoint, Scope, MetadataFilter, MaxMatches, KeepAliveTime. JAXB fills the protected fields
 * directly, and any field left null is omitted on output.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.MetadataFilter;
import org.onvif.ver10.schema.SearchScope;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"startPoint", "endPoint", "scope", "metadataFilter", "maxMatches", "keepAliveTime"})
@XmlRootElement(name = "FindMetadata")
public class FindMetadata {
    @XmlElement(name = "StartPoint")
    protected XMLGregorianCalendar startPoint;

    @XmlElement(name = "EndPoint")
    protected XMLGregorianCalendar endPoint;

    @XmlElement(name = "Scope")
    protected SearchScope scope;

    @XmlElement(name = "MetadataFilter")
    protected MetadataFilter metadataFilter;

    // An Integer, so null means the MaxMatches element is absent rather than zero.
    @XmlElement(name = "MaxMatches")
    protected Integer maxMatches;

    @XmlElement(name = "KeepAliveTime")
    protected Duration keepAliveTime;
}
