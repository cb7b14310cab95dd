/*
 * Audio source configuration that adds a SourceToken element to ConfigurationEntity; JAXB reads
 * the field and callers set it through the setter.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioSourceConfiguration", propOrder = {"sourceToken"})
public class AudioSourceConfiguration extends ConfigurationEntity {
    // Marked required, so the schema expects a SourceToken in every AudioSourceConfiguration.
    @XmlElement(name = "SourceToken", required = true)
    protected String sourceToken;

    public void setSourceToken(String value) {
        this.sourceToken = value;
    }
}
