/*
 * Carries an incident's owner, restriction flag and share list. In POST requests it carries
 * instead the users to add to or remove from the share list and the reasons for new shares. Each
 * constructor fills only its own group of fields and leaves the rest null. A caller can therefore
 * send just the part it wants to report or change.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "IncidentSecurityAdto")
public class IncidentSecurityAdto {
    @Schema(implementation = UserNameAdto.class, description = "Owner of Incident")
    public UserNameAdto owner;
    /**
     * Boxed, so a body that doesn't mention restriction leaves it null rather than false.
     */
    @Schema(description = "Is incident restricted")
    public Boolean isRestricted;
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users the incident is shared with"))
    public List<UserNameAdto> sharedWith;
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users to add to the share list. Only used for POST."))
    public List<UserNameAdto> addSharedWith;
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users to remove to the share list. Only used for POST."))
    public List<UserNameAdto> removeSharedWith;
    @ArraySchema(schema = @Schema(implementation = IncidentShareReasonAdto.class, description = "List of share reasons to add share users. Only used for POST."))
    public IncidentShareReasonAdto addShareReasons;

    public IncidentSecurityAdto() {
    }

    /**
     * Reads owner, shares and restriction from the incident. The owner may be null, and sharedWith
     * holds one entry per key of the shares map, in the map's iteration order.
     */
    public IncidentSecurityAdto(Incident incident) {
        if (incident.getOwner() != null) {
            owner = new UserNameAdto(incident.getOwner());
        }
        sharedWith = new ArrayList<>(incident.getShares().size());
        for (PssUserOrGroup shareUser : incident.getShares().keySet()) {
            sharedWith.add(new UserNameAdto(shareUser));
        }
        isRestricted = incident.isRestricted();
    }

    /**
     * Sets only the owner; sharedWith and isRestricted stay null.
     */
    public IncidentSecurityAdto(UserNameAdto owner) {
        this.owner = owner;
    }

    /**
     * Stores the given list itself as sharedWith, with owner and isRestricted left null.
     */
    public IncidentSecurityAdto(List<UserNameAdto> sharedWith) {
        this.sharedWith = sharedWith;
    }

    /**
     * Builds a share change request; owner, sharedWith and isRestricted stay null.
     */
    public IncidentSecurityAdto(List<UserNameAdto> addSharedWith, List<UserNameAdto> removeSharedWith,
            IncidentShareReasonAdto addShareReasons) {
        this.addSharedWith = addSharedWith;
        this.removeSharedWith = removeSharedWith;
        this.addShareReasons = addShareReasons;
    }
}
