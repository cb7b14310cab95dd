/*
 * Response describing the event service's topics. It says where topic namespaces live, whether the
 * topic set is fixed, and what the topic set itself is. It also gives the supported topic
 * expression and message content filter dialects, and where message content schemas live. Its four
 * list fields are created lazily by their getters, so callers add to the returned live lists. The
 * flag and the topic set are set directly.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.oasis_open.docs.wsn.t_1.TopicSetType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"topicNamespaceLocation", "fixedTopicSet", "topicSet", "topicExpressionDialect", "messageContentFilterDialect", "messageContentSchemaLocation"})
@XmlRootElement(name = "GetEventPropertiesResponse")
public class GetEventPropertiesResponse {
    // Required in the schema, but JAXB does not enforce this; an empty list writes no element.
    @XmlElement(name = "TopicNamespaceLocation", required = true)
    protected List<String> topicNamespaceLocation;

    // FixedTopicSet and TopicExpressionDialect sit in the wsn b-2 namespace and TopicSet in wsn
    // t-1, unlike the other elements, which use this package's namespace.
    @XmlElement(name = "FixedTopicSet", namespace = "http://docs.oasis-open.org/wsn/b-2", required = true)
    protected boolean fixedTopicSet;

    @XmlElement(name = "TopicSet", namespace = "http://docs.oasis-open.org/wsn/t-1", required = true)
    protected TopicSetType topicSet;

    @XmlElement(name = "TopicExpressionDialect", namespace = "http://docs.oasis-open.org/wsn/b-2", required = true)
    protected List<String> topicExpressionDialect;

    @XmlElement(name = "MessageContentFilterDialect", required = true)
    protected List<String> messageContentFilterDialect;

    @XmlElement(name = "MessageContentSchemaLocation", required = true)
    protected List<String> messageContentSchemaLocation;

    // Creates the list on first call, so it never returns null and additions go straight into the
    // response.
    public List<String> getTopicNamespaceLocation() {
        if (topicNamespaceLocation == null) {
            topicNamespaceLocation = new ArrayList<>();
        }
        return topicNamespaceLocation;
    }

    public void setFixedTopicSet(boolean value) {
        this.fixedTopicSet = value;
    }

    public void setTopicSet(TopicSetType value) {
        this.topicSet = value;
    }

    public List<String> getTopicExpressionDialect() {
        if (topicExpressionDialect == null) {
            topicExpressionDialect = new ArrayList<>();
        }
        return topicExpressionDialect;
    }

    public List<String> getMessageContentFilterDialect() {
        if (messageContentFilterDialect == null) {
            messageContentFilterDialect = new ArrayList<>();
        }
        return messageContentFilterDialect;
    }

    public List<String> getMessageContentSchemaLocation() {
        if (messageContentSchemaLocation == null) {
            messageContentSchemaLocation = new ArrayList<>();
        }
        return messageContentSchemaLocation;
    }
}
