/*
 * Models the FindEvents request as a root element with an anonymous type. Its elements are written
 * in the order StartPoint, EndPoint, Scope, SearchFilter, IncludeStartState, MaxMatches,
 * KeepAliveTime. JAXB reads and writes the protected fields directly. includeStartState is a
 * primitive and is always written, while null object fields are omitted.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.EventFilter;
import org.onvif.ver10.schema.SearchScope;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"startPoint", "endPoint", "scope", "searchFilter", "includeStartState", "maxMatches", "keepAliveTime"})
@XmlRootElement(name = "FindEvents")
public class FindEvents {
    @XmlElement(name = "StartPoint")
    protected XMLGregorianCalendar startPoint;

    @XmlElement(name = "EndPoint")
    protected XMLGregorianCalendar endPoint;

    @XmlElement(name = "Scope")
    protected SearchScope scope;

    @XmlElement(name = "SearchFilter")
    protected EventFilter searchFilter;

    @XmlElement(name = "IncludeStartState")
    protected boolean includeStartState;

    // Integer rather than int, so an absent MaxMatches stays null instead of becoming 0.
    @XmlElement(name = "MaxMatches")
    protected Integer maxMatches;

    @XmlElement(name = "KeepAliveTime")
    protected Duration keepAliveTime;
}
