/*
 * JAXB wrapper for the GetRecordingSearchResultsResponse element.
 * SearchPort.getRecordingSearchResults names this class as its response wrapper and returns the
 * single ResultList child to the caller.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.FindRecordingResultList;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"resultList"})
@XmlRootElement(name = "GetRecordingSearchResultsResponse")
public class GetRecordingSearchResultsResponse {
    @XmlElement(name = "ResultList")
    protected FindRecordingResultList resultList;
}
