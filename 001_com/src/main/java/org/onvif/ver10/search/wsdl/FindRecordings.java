/*
 * Models the FindRecordings request as a root element holding only Scope, MaxMatches and
 * KeepAliveTime, in that order. All three are object types, so each one left null is omitted.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.SearchScope;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"scope", "maxMatches", "keepAliveTime"})
@XmlRootElement(name = "FindRecordings")
public class FindRecordings {
    @XmlElement(name = "Scope")
    protected SearchScope scope;

    @XmlElement(name = "MaxMatches")
    protected Integer maxMatches;

    @XmlElement(name = "KeepAliveTime")
    protected Duration keepAliveTime;
}
