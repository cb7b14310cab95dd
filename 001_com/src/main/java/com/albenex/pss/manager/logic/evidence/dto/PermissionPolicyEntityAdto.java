/*
 * One policy entity, identified by its type and id.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class PermissionPolicyEntityAdto {
    public PermissionPolicyEntityType type;
    public String id;
}
