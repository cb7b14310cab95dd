/*
 * Captures a snapshot of a basestation's state from its controller and compares two snapshots with
 * isSameAs. The constructor copies the basestation's plain values, while the nested basestation
 * and its location are turned into metadata objects through the shared MetadataBuilder. isSameAs
 * then checks every field, comparing strings and dates through the StringUtil and DateUtil
 * helpers.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BasestationType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;

public class BasestationStateMetadata {

    public BasestationMetadata basestation;
    
    public String displayName;
    public boolean connected;
    public BasestationType type;
    
    public Date firstSeen;
    public Date lastSeen;
    public AuditLocationMetadata location;
    
    public String serialNumber;
    public String softwareVersion;

    /**
     * Leaves every field null or false. isSameAs calls this.basestation.isSameAs directly, so
     * basestation must be set on this instance before comparing.
     */
    protected BasestationStateMetadata() {}
    
    public BasestationStateMetadata(BasestationController basestationController, MetadataBuilder metadataBuilder) {
        Basestation basestation = basestationController.getBasestation();
        
        this.basestation = metadataBuilder.getBasestationMetadata(basestationController.getBasestation());
        
        this.displayName = basestation.getDisplayName();
        this.connected = basestation.getConnected();
        this.type = basestation.getBasestationType();
        this.firstSeen = basestation.getFirstSeenTime();
        this.lastSeen = basestation.getLastSeenTime();
        
        // When the builder gives no audit location for the basestation's location, the generic
        // local audit location is used in its place.
        location = metadataBuilder.getAuditLocationMetadata(basestation.getLocation());
        if (location == null) {
            location = metadataBuilder.getGenericLocalAuditLocation();
        }
        
        this.serialNumber = basestation.getSerialNumber();
        this.softwareVersion = basestation.getSoftwareVersion();
    }
    
    /**
     * Returns false for null. Otherwise every one of the nine fields must match. A location that
     * is null on both sides counts as equal, and one that is null on only one side does not.
     */
    public boolean isSameAs(BasestationStateMetadata that) {
        if (that == null) {
            return false;
        }
        
        return this.basestation.isSameAs(that.basestation)
            && StringUtil.areEqual(this.displayName, that.displayName)
            && this.connected == that.connected
            && this.type == that.type
            && DateUtil.areEqual(this.firstSeen, that.firstSeen) 
            && DateUtil.areEqual(this.lastSeen, that.lastSeen)
            && (this.location == null ? that.location == null : this.location.isSameAs(that.location))
            && StringUtil.areEqual(this.serialNumber, that.serialNumber)
            && StringUtil.areEqual(this.softwareVersion, that.softwareVersion);
    }

}
