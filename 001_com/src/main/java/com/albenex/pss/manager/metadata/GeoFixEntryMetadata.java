/*
 * Records one geolocation fix together with when and how it was obtained. It converts the entry's
 * device and operator into metadata objects through a MetadataBuilder and keeps the GeoFix,
 * timestamp, source and deleted flag as they are.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;

import java.util.Date;

public class GeoFixEntryMetadata {
    private GeoFixEntry.GeoLocationSource source;

    private Date timestamp;

    private DeviceMetadata device;

    private DeviceOperatorMetadata operator;

    private GeoFix location;

    private boolean deleted;

    protected GeoFixEntryMetadata() {
    }

    /**
     * Device and operator are not copied directly. The builder maps them to DeviceMetadata and
     * DeviceOperatorMetadata, and the GeoFix is stored in the location field.
     */
    public GeoFixEntryMetadata(final GeoFixEntry entry, final MetadataBuilder metadataBuilder) {
        this.timestamp = entry.getTimeStamp();
        this.device = metadataBuilder.getDeviceMetadata(entry.getDevice());
        this.operator = metadataBuilder.getDeviceOperatorMetadata(entry.getOperator());
        this.location = entry.getFix();
        this.deleted = entry.isDeleted();
        this.source = entry.getSource();
    }

    public GeoFixEntry.GeoLocationSource getSource() {
        return source;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    public DeviceOperatorMetadata getOperator() {
        return operator;
    }

    /**
     * Returns the location field; the getter name differs from the field name.
     */
    public GeoFix getFix() {
        return location;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
