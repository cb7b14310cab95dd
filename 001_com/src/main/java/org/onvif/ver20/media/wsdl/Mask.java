/*
 * Binds the Mask schema type: a Polygon tied to a configuration token, with a Type string, an
 * optional Color, an Enabled flag and a token attribute. Child elements not named by the schema
 * land in the any list and unknown attributes in otherAttributes, so that content round-trips.
 * Children are written in propOrder sequence, with any last.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.onvif.ver10.schema.Color;
import org.onvif.ver10.schema.Polygon;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "Mask",
    propOrder = {"configurationToken", "polygon", "type", "color", "enabled", "any"})
public class Mask {

    @XmlElement(name = "ConfigurationToken", required = true)
    protected String configurationToken;

    @XmlElement(name = "Polygon", required = true)
    protected Polygon polygon;

    @XmlElement(name = "Type", required = true)
    protected String type;

    @XmlElement(name = "Color")
    protected Color color;

    // Primitive boolean: a missing Enabled element unmarshals as false, and marshalling always
    // writes the element.
    @XmlElement(name = "Enabled")
    protected boolean enabled;

    // With lax = true, elements whose names match a known JAXB class unmarshal to that class; the
    // rest stay DOM Element objects.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    // Written as the token attribute of the Mask element, not as a child, and held separately from
    // ConfigurationToken.
    @XmlAttribute(name = "token")
    protected String token;

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getConfigurationToken() {
        return configurationToken;
    }

    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon value) {
        this.polygon = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color value) {
        this.color = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    // Created on first access and returned live; there is no setter, so extension content is
    // changed by editing this list.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
