/*
 * Reduces an audit location to a type plus an optional identifier string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AuditLocation;

public class SimpleLocationAdto {
    public enum Type {USB, DOCK_CONTROLLER, WIFI, UNKNOWN}

    /**
     * USB and UNKNOWN carry no identifier, so these shared instances are handed out instead of new
     * ones.
     */
    public static final SimpleLocationAdto USB = new SimpleLocationAdto(Type.USB, null);
    public static final SimpleLocationAdto UNKNOWN = new SimpleLocationAdto(Type.UNKNOWN, null);

    public SimpleLocationAdto.Type type;
    public String id;

    protected SimpleLocationAdto() {
    }

    public SimpleLocationAdto(Type type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * A null location maps to UNKNOWN. Dock controllers use the display name as id, WiFi uses the
     * identifier, and USB returns the shared constant. Any other type falls through to UNKNOWN.
     */
    public static SimpleLocationAdto fromAuditLocation(AuditLocation loc) {
        if (loc == null) {
            return UNKNOWN;
        }

        switch (loc.getType()) {
            case DockController:
                return new SimpleLocationAdto(Type.DOCK_CONTROLLER, loc.getDisplayName());
            case WiFi:
                return new SimpleLocationAdto(Type.WIFI, loc.getIdentifier());
            case Usb:
                return SimpleLocationAdto.USB;
            default:
                return UNKNOWN;
        }
    }
}
