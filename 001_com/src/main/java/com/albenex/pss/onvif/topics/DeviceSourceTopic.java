/*
 * JAXB root element for the DeviceSource branch of the ONVIF topics namespace; each list entry is
 * written as a child element whose name is chosen by the entry's runtime class.
 */
package com.albenex.pss.onvif.topics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "DeviceSource", namespace = "http://www.onvif.org/ver10/topics")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceSourceTopic {
  /**
   * Only VirtualInput entries are given an element name in this branch.
   */
  @XmlElements({
    @XmlElement(name = "VirtualInput", type = OnvifTopicEvent.VirtualInput.class)
  })
  public List<OnvifTopicEvent> topicEvents = new ArrayList<>();

  public List<OnvifTopicEvent> getTopicEvents() {
    return topicEvents;
  }
}
