/*
 * Mirrors an evidence item as exchanged in JSON, and Gson reads each field from its camelCase key
 * or the capitalized alternate. It holds identity and concurrency data, the principals who created
 * and deleted the item, state and life-cycle state, text, time range, tags, source id and device,
 * a location string, and access data: the policies, the caller's permissions and a grant type.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EvidenceDto {
    @SerializedName(value = "evidenceId", alternate = "EvidenceId")
    public String evidenceId;
    /**
     * Opaque token, carried as received; nothing here compares or changes it.
     */
    @SerializedName(value = "concurrencyId", alternate = "ConcurrencyId")
    public String concurrencyId;
    @SerializedName(value = "createdBy", alternate = "CreatedBy")
    public PrincipalDto createdBy;
    /**
     * Stays null unless the JSON carries deletedBy or DeletedBy, as with every field in this
     * class.
     */
    @SerializedName(value = "deletedBy", alternate = "DeletedBy")
    public PrincipalDto deletedBy;
    @SerializedName(value = "createdTimeUtc", alternate = "CreatedTimeUtc")
    public Date createdTimeUtc;
    @SerializedName(value = "state", alternate = "State")
    public String state;
    @SerializedName(value = "lifeCycleState", alternate = "LifeCycleState")
    public String lifeCycleState;
    @SerializedName(value = "name", alternate = "Name")
    public String name;
    @SerializedName(value = "description", alternate = "Description")
    public String description;
    @SerializedName(value = "locationText", alternate = "LocationText")
    public String locationText;
    @SerializedName(value = "startTimeUtc", alternate = "StartTimeUtc")
    public Date startTimeUtc;
    @SerializedName(value = "endTimeUtc", alternate = "EndTimeUtc")
    public Date endTimeUtc;
    @SerializedName(value = "tags", alternate = "Tags")
    public String[] tags;
    @SerializedName(value = "sourceId", alternate = "SourceId")
    public String sourceId;
    @SerializedName(value = "device", alternate = "Device")
    public DeviceDto device;
    /**
     * The JSON key is spelled locationKWT, unlike the locationWKT field in the create DTOs;
     * renaming it changes which key Gson reads and writes.
     */
    @SerializedName(value = "locationKWT", alternate = "LocationKWT")
    public String locationKWT;
    @SerializedName(value = "accessPolicies", alternate = "AccessPolicies")
    public AccessPolicyDto[] accessPolicies;
    /**
     * These permissions are a string array, whereas AccessPolicyDto holds permissions as one
     * string.
     */
    @SerializedName(value = "accessorPermissions", alternate = "AccessorPermissions")
    public String[] accessorPermissions;
    @SerializedName(value = "accessPoliciesGrantType", alternate = "AccessPoliciesGrantType")
    public String accessPoliciesGrantType;
    @SerializedName(value = "deletedOnUtc", alternate = "DeletedOnUtc")
    public Date deletedOnUtc;
    @SerializedName(value = "associationState", alternate = "AssociationState")
    public String associationState;
    @SerializedName(value = "editingSessionId", alternate = "EditingSessionId")
    public String editingSessionId;
}
