/*
 * Lists the input tokens available to an audio source, written as one InputTokensAvailable element
 * per token.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioSourceConfigurationOptions", propOrder = {"inputTokensAvailable"})
public class AudioSourceConfigurationOptions {
    @XmlElement(name = "InputTokensAvailable")
    protected List<String> inputTokensAvailable;

    // Creates the list lazily and returns it live, never null; tokens are added through it because
    // there is no setter.
    public List<String> getInputTokensAvailable() {
        if (inputTokensAvailable == null) {
            inputTokensAvailable = new ArrayList<>();
        }
        return inputTokensAvailable;
    }
}
