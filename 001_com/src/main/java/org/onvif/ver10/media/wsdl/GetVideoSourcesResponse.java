/*
 * Response payload listing video sources, each marshalled as a repeated VideoSources element. Its
 * one accessor hands out the live list held in the field.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.VideoSource;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"videoSources"})
@XmlRootElement(name = "GetVideoSourcesResponse")
public class GetVideoSourcesResponse {
    @XmlElement(name = "VideoSources")
    protected List<VideoSource> videoSources;

    // Creates the list on the first call, so the result is never null. The returned list is the
    // field itself, so adding or removing entries changes what gets marshalled.
    public List<VideoSource> getVideoSources() {
        if (videoSources == null) {
            videoSources = new ArrayList<>();
        }
        return videoSources;
    }
}
