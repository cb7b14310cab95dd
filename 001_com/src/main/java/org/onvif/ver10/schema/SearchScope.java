/*
 * Holds one RecordingInformationFilter string that JAXB fills by field access; the Java side can
 * only read it.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchScope", propOrder = {"recordingInformationFilter"})
public class SearchScope {
    // Left null when the element is missing from the parsed XML.
    @XmlElement(name = "RecordingInformationFilter")
    protected String recordingInformationFilter;

    // Returns the stored text unchanged, or null if no filter element was present.
    public String getRecordingInformationFilter() {
        return recordingInformationFilter;
    }
}
