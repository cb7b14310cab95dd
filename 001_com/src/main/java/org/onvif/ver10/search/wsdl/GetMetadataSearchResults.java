/*
 * Requests metadata search results by SearchToken, followed by MinResults, MaxResults and
 * WaitTime. The nullable Integer counts and Duration are omitted when left null.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"searchToken", "minResults", "maxResults", "waitTime"})
@XmlRootElement(name = "GetMetadataSearchResults")
public class GetMetadataSearchResults {
    @XmlElement(name = "SearchToken")
    protected String searchToken;

    @XmlElement(name = "MinResults")
    protected Integer minResults;

    @XmlElement(name = "MaxResults")
    protected Integer maxResults;

    @XmlElement(name = "WaitTime")
    protected Duration waitTime;
}
