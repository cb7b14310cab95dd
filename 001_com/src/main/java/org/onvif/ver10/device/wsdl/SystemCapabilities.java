/*
 * Capability flags carried as six boolean XML attributes on a named type, each with a setter only.
 * Because the fields are primitive, every attribute is always written when marshalling, and any
 * attribute missing on input unmarshals as false.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemCapabilities")
public class SystemCapabilities {
    /**
     * The attribute names here are the wire names; renaming one changes the XML that peers see,
     * while the Java field names may change freely.
     */
    @XmlAttribute(name = "DiscoveryResolve")
    protected boolean discoveryResolve;

    @XmlAttribute(name = "DiscoveryBye")
    protected boolean discoveryBye;

    @XmlAttribute(name = "RemoteDiscovery")
    protected boolean remoteDiscovery;

    @XmlAttribute(name = "SystemBackup")
    protected boolean systemBackup;

    @XmlAttribute(name = "SystemLogging")
    protected boolean systemLogging;

    @XmlAttribute(name = "FirmwareUpgrade")
    protected boolean firmwareUpgrade;

    public void setDiscoveryResolve(boolean value) {
        this.discoveryResolve = value;
    }

    public void setDiscoveryBye(boolean value) {
        this.discoveryBye = value;
    }

    public void setRemoteDiscovery(boolean value) {
        this.remoteDiscovery = value;
    }

    public void setSystemBackup(boolean value) {
        this.systemBackup = value;
    }

    public void setSystemLogging(boolean value) {
        this.systemLogging = value;
    }

    public void setFirmwareUpgrade(boolean value) {
        this.firmwareUpgrade = value;
    }
}
