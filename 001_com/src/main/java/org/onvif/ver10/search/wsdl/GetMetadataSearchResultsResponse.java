/*
 * Wraps one FindMetadataResultList under the ResultList element of this root; the field stays null
 * when that element is absent.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.FindMetadataResultList;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"resultList"})
@XmlRootElement(name = "GetMetadataSearchResultsResponse")
public class GetMetadataSearchResultsResponse {
    @XmlElement(name = "ResultList")
    protected FindMetadataResultList resultList;
}
