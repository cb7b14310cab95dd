/*
 * Describes a bounds range and the usable source tokens, written as BoundsRange then one
 * VideoSourceTokensAvailable element per token.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSourceConfigurationOptions", propOrder = {"boundsRange", "videoSourceTokensAvailable"})
public class VideoSourceConfigurationOptions {
    @XmlElement(name = "BoundsRange")
    protected IntRectangleRange boundsRange;

    // Each list entry maps to its own repeated element, so a null or empty list produces no
    // elements.
    @XmlElement(name = "VideoSourceTokensAvailable")
    protected List<String> videoSourceTokensAvailable;

    public void setBoundsRange(IntRectangleRange value) {
        this.boundsRange = value;
    }

    // Creates the list on first call and returns it live; callers add tokens through it, since
    // there is no setter.
    public List<String> getVideoSourceTokensAvailable() {
        if (videoSourceTokensAvailable == null) {
            videoSourceTokensAvailable = new ArrayList<>();
        }
        return videoSourceTokensAvailable;
    }
}
