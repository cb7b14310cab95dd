/*
 * Holds a search result: one SearchState element followed by any number of RecordingInformation
 * elements, in the order propOrder fixes. JAXB binds the fields directly, so the setter and getter
 * serve only Java callers.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindRecordingResultList", propOrder = {"searchState", "recordingInformation"})
public class FindRecordingResultList {
    @XmlElement(name = "SearchState")
    protected SearchState searchState;

    @XmlElement(name = "RecordingInformation")
    protected List<RecordingInformation> recordingInformation;

    public void setSearchState(SearchState value) {
        this.searchState = value;
    }

    // Creates the list on the first call and returns the field itself, so callers fill it by
    // adding to it. There is no setter.
    public List<RecordingInformation> getRecordingInformation() {
        if (recordingInformation == null) {
            recordingInformation = new ArrayList<>();
        }
        return recordingInformation;
    }
}
