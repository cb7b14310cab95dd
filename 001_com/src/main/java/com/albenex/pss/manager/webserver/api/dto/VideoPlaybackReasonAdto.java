/*
 * Carries a list of custom field values for a video playback reason, as a JAXB root element.
 */
package com.albenex.pss.manager.webserver.api.dto;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "VideoPlaybackReasonAdto")
public class VideoPlaybackReasonAdto {

    public List<CustomFieldAdto> fields;
}
