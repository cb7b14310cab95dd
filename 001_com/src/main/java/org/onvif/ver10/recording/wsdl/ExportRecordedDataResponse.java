/*
 * Binds the ExportRecordedDataResponse element, which holds an OperationToken, a list of FileNames
 * and an optional Extension, in that order. Extension is a nested type whose getAny list, created
 * on first call, holds any child elements JAXB meets inside it.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"operationToken", "fileNames", "extension"})
@XmlRootElement(name = "ExportRecordedDataResponse")
public class ExportRecordedDataResponse {
    @XmlElement(name = "OperationToken")
    protected String operationToken;

    // Each list entry is written as its own FileNames element, and a null or empty list writes
    // none.
    @XmlElement(name = "FileNames")
    protected List<String> fileNames;

    @XmlElement(name = "Extension")
    protected Extension extension;

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"any"})
    public static class Extension {
        @XmlAnyElement(lax = true)
        protected List<Object> any;

        public List<Object> getAny() {
            if (any == null) {
                any = new ArrayList<>();
            }
            return any;
        }
    }
}
