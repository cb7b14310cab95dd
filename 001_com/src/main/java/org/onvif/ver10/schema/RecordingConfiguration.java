/*
 * Configures a recording with its source information, a content string and a maximum retention
 * time, marshalled as Source, Content, MaximumRetentionTime.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingConfiguration", propOrder = {"source", "content", "maximumRetentionTime"})
public class RecordingConfiguration {
    @XmlElement(name = "Content")
    protected String content;

    // A javax.xml.datatype.Duration, written in xs:duration lexical form such as P7D; null leaves
    // the element out.
    @XmlElement(name = "MaximumRetentionTime")
    protected Duration maximumRetentionTime;

    @XmlElement(name = "Source")
    protected RecordingSourceInformation source;

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public void setMaximumRetentionTime(Duration value) {
        this.maximumRetentionTime = value;
    }

    // Stores the reference given, so later edits to that source object show in this configuration.
    public void setSource(RecordingSourceInformation value) {
        this.source = value;
    }
}
