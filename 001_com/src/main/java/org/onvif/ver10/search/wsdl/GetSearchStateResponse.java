/*
 * Holds the State child of a GetSearchStateResponse element. SearchPort.getSearchState uses this
 * class as its response wrapper and returns only that SearchState value.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.SearchState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"state"})
@XmlRootElement(name = "GetSearchStateResponse")
public class GetSearchStateResponse {
    @XmlElement(name = "State")
    protected SearchState state;
}
