/*
 * Carries six system feature flags and a list of supported versions, written in the order set by
 * propOrder with the versions last. The flags are primitive booleans set one by one, and the
 * version list is built lazily through its getter. JAXB reads and writes the fields directly.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemCapabilities", propOrder = {"discoveryResolve", "discoveryBye", "remoteDiscovery", "systemBackup", "systemLogging", "firmwareUpgrade", "supportedVersions"})
public class SystemCapabilities {
    // Each flag is primitive, so it stays false when the element is absent and is written on every
    // marshal.
    @XmlElement(name = "DiscoveryResolve")
    protected boolean discoveryResolve;

    @XmlElement(name = "DiscoveryBye")
    protected boolean discoveryBye;

    @XmlElement(name = "RemoteDiscovery")
    protected boolean remoteDiscovery;

    @XmlElement(name = "SystemBackup")
    protected boolean systemBackup;

    @XmlElement(name = "SystemLogging")
    protected boolean systemLogging;

    @XmlElement(name = "FirmwareUpgrade")
    protected boolean firmwareUpgrade;

    // Each SupportedVersions element in the XML becomes one list entry, in document order.
    @XmlElement(name = "SupportedVersions")
    protected List<OnvifVersion> supportedVersions;

    // Setters only assign fields; JAXB ignores them and uses field access.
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

    // Allocates the list on first call, so there is no setter and callers add versions to the
    // returned list; an empty list writes no SupportedVersions elements.
    public List<OnvifVersion> getSupportedVersions() {
        if (supportedVersions == null) {
            supportedVersions = new ArrayList<>();
        }
        return supportedVersions;
    }
}
