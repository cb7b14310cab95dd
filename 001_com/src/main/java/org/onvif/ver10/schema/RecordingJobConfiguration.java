/*
 * Maps the RecordingJobConfiguration XML type by field access, and no fields are declared.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingJobConfiguration")
public class RecordingJobConfiguration {
}
