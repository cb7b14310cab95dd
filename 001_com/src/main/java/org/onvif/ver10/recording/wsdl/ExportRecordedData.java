/*
 * Binds the ExportRecordedData request. It holds a time window given by StartPoint and EndPoint,
 * then a SearchScope, a FileFormat string and a StorageDestination path, written in that order per
 * propOrder. The fields have no accessors here and are bound by field access.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.SearchScope;
import org.onvif.ver10.schema.StorageReferencePath;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"startPoint", "endPoint", "searchScope", "fileFormat", "storageDestination"})
@XmlRootElement(name = "ExportRecordedData")
public class ExportRecordedData {
    @XmlElement(name = "StartPoint")
    protected XMLGregorianCalendar startPoint;

    @XmlElement(name = "EndPoint")
    protected XMLGregorianCalendar endPoint;

    @XmlElement(name = "SearchScope")
    protected SearchScope searchScope;

    // This is a plain string, and no check is made on the format name.
    @XmlElement(name = "FileFormat")
    protected String fileFormat;

    @XmlElement(name = "StorageDestination")
    protected StorageReferencePath storageDestination;
}
