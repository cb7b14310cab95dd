/*
 * Builds the ONVIF topic-set nodes advertised for events: each concrete event class, made through
 * its static create factory, fills a MessageDescription naming one source item and one data item
 * and flags the message as a property. The video-source events share one init describing a
 * VideoSourceToken source and a boolean State, while VirtualInput supplies its own init with an
 * int port and an int active value. The topic attribute defaults to true, marking each node as a
 * topic in the WS-Topics namespace.
 */
package com.albenex.pss.onvif.topics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import javax.xml.namespace.QName;

import org.onvif.ver10.schema.ItemListDescription;
import org.onvif.ver10.schema.MessageDescription;

@XmlAccessorType(XmlAccessType.FIELD)
public class OnvifTopicEvent {
  /**
   * Boxed and written as the WS-Topics topic attribute; getTopic unboxes it.
   */
  @XmlAttribute(name = "topic", namespace = "http://docs.oasis-open.org/wsn/t-1")
  public Boolean topic = true;
  @XmlElement(name = "MessageDescription", namespace = "http://www.onvif.org/ver10/schema", required = true)
  public MessageDescription messageDescription;

  public void setMessageDescription(MessageDescription md) {
    messageDescription = md;
  }

  public MessageDescription getMessageDescription() {
    return messageDescription;
  }

  public void setTopic(boolean wstop) {
    topic = wstop;
  }

  public boolean getTopic() {
    return topic;
  }

  public abstract static class VideoSourceTopicEvent extends OnvifTopicEvent {
    /**
     * Builds a fresh description on each call, so calling it again replaces the earlier one
     * instead of adding items to it.
     */
    protected void init() {
      ItemListDescription.SimpleItemDescription src = new ItemListDescription.SimpleItemDescription();
      src.setName("VideoSourceToken");
      src.setType(new QName("http://www.onvif.org/ver10/schema", "ReferenceToken"));
      ItemListDescription iSrc = new ItemListDescription();
      iSrc.getSimpleItemDescription().add(src);

      ItemListDescription.SimpleItemDescription data = new ItemListDescription.SimpleItemDescription();
      data.setName("State");
      data.setType(new QName("http://www.w3.org/2001/XMLSchema", "boolean"));
      ItemListDescription iData = new ItemListDescription();
      iData.getSimpleItemDescription().add(data);

      MessageDescription md = new MessageDescription();
      // Flagged as a property, so the described message reports a state value rather than a
      // one-off occurrence.
      md.setIsProperty(true);
      md.setSource(iSrc);
      md.setData(iData);
      setMessageDescription(md);
    }
  }

  public static class SignalLoss extends VideoSourceTopicEvent {
    /**
     * An instance made with new instead of create has no MessageDescription until init runs,
     * although that element is marked required.
     */
    public static SignalLoss create() {
      SignalLoss e = new SignalLoss();
      e.init();
      return e;
    }
  }

  public static class MotionAlarm extends VideoSourceTopicEvent {
    public static MotionAlarm create() {
      MotionAlarm e = new MotionAlarm();
      e.init();
      return e;
    }
  }

  /**
   * Declares no init of its own; VirtualInput's init is separate from the video-source one.
   */
  public abstract static class DeviceSourceTopicEvent extends OnvifTopicEvent {
  }

  public static class VirtualInput extends DeviceSourceTopicEvent {
    public static VirtualInput create() {
      VirtualInput e = new VirtualInput();
      e.init();
      return e;
    }

    protected void init() {
      ItemListDescription.SimpleItemDescription src = new ItemListDescription.SimpleItemDescription();
      src.setName("port");
      src.setType(new QName("http://www.onvif.org/ver10/schema", "int"));
      ItemListDescription iSrc = new ItemListDescription();
      iSrc.getSimpleItemDescription().add(src);

      ItemListDescription.SimpleItemDescription data = new ItemListDescription.SimpleItemDescription();
      data.setName("active");
      data.setType(new QName("http://www.w3.org/2001/XMLSchema", "int"));
      ItemListDescription iData = new ItemListDescription();
      iData.getSimpleItemDescription().add(data);

      MessageDescription md = new MessageDescription();
      md.setIsProperty(true);
      md.setSource(iSrc);
      md.setData(iData);
      setMessageDescription(md);
    }

  }
}
