/*
 * Adds a source token and a bounds rectangle to ConfigurationEntity, marshalled as SourceToken
 * then Bounds after the inherited content.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSourceConfiguration", propOrder = {"sourceToken", "bounds"})
public class VideoSourceConfiguration extends ConfigurationEntity {
    @XmlElement(name = "Bounds")
    protected IntRectangle bounds;

    // Marked required in the binding; setSourceToken stores the given string as is.
    @XmlElement(name = "SourceToken", required = true)
    protected String sourceToken;

    // Returns the stored rectangle itself, so edits made to it change this configuration.
    public IntRectangle getBounds() {
        return bounds;
    }

    public void setBounds(IntRectangle value) {
        this.bounds = value;
    }

    public void setSourceToken(String value) {
        this.sourceToken = value;
    }
}
