/*
 * Binds the WebRTCConfiguration schema type: a signaling server URI, an optional certificate path
 * validation policy ID, authorization server and default profile strings, an enabled flag, and
 * optional Connected and Error values. Extra child elements go to the any list and extra
 * attributes to otherAttributes. Elements are written in propOrder order, with any last.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "WebRTCConfiguration",
    propOrder = {
        "signalingServer",
        "certPathValidationPolicyID",
        "authorizationServer",
        "defaultProfile",
        "enabled",
        "connected",
        "error",
        "any"
    })
public class WebRTCConfiguration {

    @XmlElement(name = "SignalingServer", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String signalingServer;

    @XmlElement(name = "CertPathValidationPolicyID")
    protected String certPathValidationPolicyID;

    @XmlElement(name = "AuthorizationServer", required = true)
    protected String authorizationServer;

    @XmlElement(name = "DefaultProfile", required = true)
    protected String defaultProfile;

    // Primitive boolean, so an absent Enabled element reads as false and marshalling always writes
    // it.
    @XmlElement(name = "Enabled")
    protected boolean enabled;

    // Boxed Boolean, unlike enabled: null means the Connected element was absent, and it is then
    // left out on marshal.
    @XmlElement(name = "Connected")
    protected Boolean connected;

    @XmlElement(name = "Error")
    protected String error;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getSignalingServer() {
        return signalingServer;
    }

    public void setSignalingServer(String value) {
        this.signalingServer = value;
    }

    public String getCertPathValidationPolicyID() {
        return certPathValidationPolicyID;
    }

    public void setCertPathValidationPolicyID(String value) {
        this.certPathValidationPolicyID = value;
    }

    public String getAuthorizationServer() {
        return authorizationServer;
    }

    public void setAuthorizationServer(String value) {
        this.authorizationServer = value;
    }

    public String getDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(String value) {
        this.defaultProfile = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    // Returns a Boolean that may be null; unboxing it in a boolean context throws
    // NullPointerException when Connected was not present.
    public Boolean isConnected() {
        return connected;
    }

    public void setConnected(Boolean value) {
        this.connected = value;
    }

    public String getError() {
        return error;
    }

    public void setError(String value) {
        this.error = value;
    }

    // Created on first access and returned live; with lax handling, known-type elements stay bound
    // objects and the rest remain DOM elements.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
